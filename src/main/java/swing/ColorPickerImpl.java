package swing;

import com.obladex.uwk.widgets.ActionListener;
import com.obladex.uwk.widgets.ColorPicker;

import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JColorChooser;

/**
 * A button filled with the colour; a click opens a colour chooser.
 */
class ColorPickerImpl extends JButton implements ColorPicker {

    private final List<ActionListener> m_Listeners = new ArrayList<>();

    public ColorPickerImpl() {
        setFocusable(false);
        setPreferredSize(new Dimension(40, 20));
        // Opaque without the look's button fill, so the background shows as a plain swatch.
        setContentAreaFilled(false);
        setOpaque(true);
        super.addActionListener(e -> {
            Color c = JColorChooser.showDialog(this, null, getBackground());
            if (c != null) {
                setBackground(c);
                for (ActionListener l : m_Listeners) {
                    l.onAction();
                }
            }
        });
    }

    @Override
    public void setColor(int rgb) {
        setBackground(new Color(rgb));
    }

    @Override
    public int getColor() {
        return getBackground().getRGB() & 0xFFFFFF;
    }

    @Override
    public void addActionListener(ActionListener lsnr) {
        m_Listeners.add(lsnr);
    }
}
