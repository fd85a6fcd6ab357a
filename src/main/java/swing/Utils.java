package swing;

import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.AbstractButton;

/**
 * Caption helpers for the image buttons.
 */
class Utils {

    /**
     * Returns the caption as Swing shows it: a text with line breaks ("\n") becomes centred HTML
     * lines, any other text stays as it is.
     */
    static String getText(String text) {
        if (text == null || !text.contains("\n")) {
            return text;
        }
        return "<html><center>" + text.replace("\n", "<br>") + "</center></html>";
    }

    /**
     * Draws the caption text (plain or as made by getText) centred on the button, line by line,
     * in the button's font and the colour set in g.
     */
    static void drawButtonText(AbstractButton button, Graphics g, String text) {
        if (text == null) {
            return;
        }
        String[] lines = text.replace("<br>", "\n").replaceAll("<[^>]*>", "").split("\n");
        g.setFont(button.getFont());
        FontMetrics fm = g.getFontMetrics();
        int y = (button.getHeight() - lines.length * fm.getHeight()) / 2 + fm.getAscent();
        for (String line : lines) {
            g.drawString(line, (button.getWidth() - fm.stringWidth(line)) / 2, y);
            y += fm.getHeight();
        }
    }
}
