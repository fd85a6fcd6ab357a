package swing;

import com.obladex.uwk.widgets.Image;

import java.awt.image.BufferedImage;

/**
 * A loaded image; CanvasImpl draws it.
 */
class ImageImpl implements Image {

    final BufferedImage m_Image;

    public ImageImpl(BufferedImage image) {
        m_Image = image;
    }
}
