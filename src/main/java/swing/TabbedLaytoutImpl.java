/*
 * Puts each widget on its own titled tab of a Swing tabbed pane by passing it on as an AWT
 * Component.
 */
package swing;

import com.obladex.uwk.widgets.TabbedLayout;
import com.obladex.uwk.widgets.Widget;

import java.awt.Component;

import javax.swing.JTabbedPane;

class TabbedLaytoutImpl extends JTabbedPane implements TabbedLayout {

    @Override
    public void addTab(String title, Widget w) {
        super.addTab(title, (Component) w);
    }
}
