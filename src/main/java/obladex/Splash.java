package obladex;

import graphics.GraphicsLoader;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * The start-up window with the logo, version and copyright, shown until the main window first
 * paints.
 */
public class Splash
{
    private static JWindow m_Window;

    public static void displaySplash(String version, String copyright)
    {
        // The window is built on the Swing event thread, so this method returns before the window
        // exists.
        SwingUtilities.invokeLater(() -> {
            JPanel panel = new JPanel(new BorderLayout());
            panel.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
            panel.add(new JLabel(GraphicsLoader.loadIcon(GraphicsLoader.class, "OblaDex-logo-yellow-256.png")),
                    BorderLayout.CENTER);
            panel.add(new JLabel("<html><b>OblaDex " + version + "</b><br>" + copyright + "</html>"),
                    BorderLayout.SOUTH);
            m_Window = new JWindow();
            m_Window.setContentPane(panel);
            m_Window.pack();
            // pack has sized the window to the logo and text, and a null reference component
            // centres it on the screen.
            m_Window.setLocationRelativeTo(null);
            m_Window.setVisible(true);
        });
    }

    /**
     * Closes the splash; later calls do nothing.
     */
    public static void hideSplash()
    {
        if (m_Window != null)
        {
            m_Window.dispose();
            m_Window = null;
        }
    }
}
