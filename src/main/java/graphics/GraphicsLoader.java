package graphics;

import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * The anchor class of all the program's UI images (they lie beside it in graphics/), and the
 * loader of images relative to any anchor class (a plugin's own class for its images).
 */
public class GraphicsLoader
{
    /**
     * The image at path relative to anchor, or null (with a printed message) when it cannot be
     * read.
     */
    public static BufferedImage loadImage(Class anchor, String path)
    {
        try
        {
            return ImageIO.read(anchor.getResource(path));
        }
        catch (Exception e)
        {
            System.out.println("Could not load image '" + path + "' beside " + anchor.getName() + ": " + e);
            return null;
        }
    }

    /**
     * The same image as an icon, or null.
     */
    public static ImageIcon loadIcon(Class anchor, String path)
    {
        BufferedImage image = loadImage(anchor, path);
        return image == null ? null : new ImageIcon(image);
    }
}
