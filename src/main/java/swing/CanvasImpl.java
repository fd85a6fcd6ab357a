/*
 * Lets a paint callback draw images: paintComponent holds the Graphics only while onPaint runs, so
 * drawImage works only from inside that callback.
 */
package swing;

import com.obladex.uwk.widgets.Canvas;
import com.obladex.uwk.widgets.Image;

import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * Paints through the callback; drawImage draws on the Graphics of the paint in progress.
 */
class CanvasImpl extends JComponent implements Canvas {

    private final OnPaintCallback m_OnPaint;

    private Graphics m_Graphics;

    public CanvasImpl(OnPaintCallback onPaint) {
        m_OnPaint = onPaint;
    }

    @Override
    protected void paintComponent(Graphics g) {
        m_Graphics = g;
        m_OnPaint.onPaint(this, getWidth(), getHeight());
        // Cleared afterwards so that no Graphics is kept past its paint.
        m_Graphics = null;
    }

    @Override
    public void drawImage(Image im, int x, int y, int w, int h) {
        // The image must be an ImageImpl from this toolkit.
        m_Graphics.drawImage(((ImageImpl) im).m_Image, x, y, w, h, null);
    }
}
