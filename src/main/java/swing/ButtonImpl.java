/*
 * Swing button for the toolkit's Button, optionally skinned with two images: look.png when idle
 * and look_selected.png while pressed or selected, loaded through the resource loader and scaled
 * in small-screen mode. With both images present, paint draws the matching one over the whole
 * button and then the text through Utils; otherwise Swing paints it normally.
 */
package swing;

import com.obladex.uwk.ResourceLoader;
import com.obladex.uwk.widgets.ActionListener;
import com.obladex.uwk.widgets.Button;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JButton;

class ButtonImpl extends JButton implements Button {
    BufferedImage image  = null;
    BufferedImage selectedImage = null;

    /**
     * Not focusable, so clicking it leaves keyboard focus where it was.
     */
    public ButtonImpl(ResourceLoader loader, String look, String s_text) {
        super(s_text);
        setFocusable(false);
        setLook(loader, look);
    }

    private void setLook(ResourceLoader loader, String look) {

        if (look == null) {
            return;
        }

        if (look != null) {
            image  = loader.loadImage(look + ".png");
            selectedImage = loader.loadImage(look + "_selected.png");

            if (SwingWidgetFactory.m_SmallScreenMode) {
                image  = SwingWidgetFactory.scale(image);
                selectedImage = SwingWidgetFactory.scale(selectedImage);
            }
        }

        // A loaded image pins the minimum and maximum size to its pixel size.
        if (image != null) {
            Dimension size = new Dimension(image.getWidth(), image.getHeight());
            setMinimumSize(size);
            setMaximumSize(size);
        }
    }

    /**
     * Text passes through Utils.getText before Swing stores it.
     */
    public void setText(String text) {
        super.setText(Utils.getText(text));
    }

    public String getText() {
        return super.getText();
    }

    public void paint(Graphics g) {
        super.paint(g);

        if (image == null || selectedImage == null) {
            return;
        }

        boolean selected = getModel().isPressed() || getModel().isSelected();

        if (selectedImage != null && selected) {
            g.setColor(Color.black);
            g.drawImage(selectedImage, 0, 0, getWidth(), getHeight(), null);
        }

        if (image != null && !selected) {
            g.setColor(Color.white);
            g.drawImage(image, 0, 0, getWidth(), getHeight(), null);
        }

        Utils.drawButtonText(this, g, getText());
    }

    @Override
    public void addActionListener(ActionListener lsnr) {
        // Modifiers 0: the action fires only when none of shift, ctrl, meta, alt or alt-graph is
        // held, so a ctrl-click is ignored.
        addActionListener(lsnr, 0);
    }

    @Override
    public void addButtonListener(ButtonListener lsnr) {
        // Each call adds a separate mouse listener reporting raw press and release, independent of
        // action firing.
        this.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                lsnr.buttonPressed(ButtonImpl.this);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                lsnr.buttonReleased(ButtonImpl.this);
            }
        });
    }

    @Override
    public void addActionListener(ActionListener lsnr, int modifiers) {
        super.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // compare only the shift, ctrl, meta, alt and alt-graph modifier bits
                if ((e.getModifiers() & 0x2f) == modifiers) {
                    lsnr.onAction();
                }
            }
        });
    }
}
