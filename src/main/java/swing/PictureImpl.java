/*
 * Shows the image that the resource loader returns for src as the icon of a label without text.
 */
package swing;

import com.obladex.uwk.ResourceLoader;
import com.obladex.uwk.widgets.Picture;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

class PictureImpl extends JLabel implements Picture {

    public PictureImpl(ResourceLoader loader, String src) {
        super(new ImageIcon(loader.loadImage(src)));
    }
}
