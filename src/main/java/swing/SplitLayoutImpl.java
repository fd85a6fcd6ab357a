/*
 * Horizontal Swing split pane holding two toolkit widgets, left and right; the split is the
 * divider location in pixels, set and read directly.
 */
package swing;

import com.obladex.uwk.widgets.SplitLayout;
import com.obladex.uwk.widgets.Widget;

import java.awt.Component;

import javax.swing.JSplitPane;

class SplitLayoutImpl extends JSplitPane implements SplitLayout {

    public SplitLayoutImpl(Widget left, Widget right) {
        super(JSplitPane.HORIZONTAL_SPLIT, (Component)left, (Component)right);
    }

    @Override
    public void setSplit(int i) {
        this.setDividerLocation(i);
    }

    @Override
    public int getSplit() {
        return this.getDividerLocation();
    }
}
