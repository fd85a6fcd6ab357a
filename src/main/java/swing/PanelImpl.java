package swing;

import com.obladex.uwk.widgets.Layout;
import com.obladex.uwk.widgets.Widget;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * A panel laid out by MigLayout.
 */
class PanelImpl extends JPanel implements Layout {

    /**
     * constraints are MigLayout layout constraints; in small-screen mode insets and gaps start
     * at 2 pixels, and constraints may still set them. A title puts a titled frame around the
     * panel, framed alone a plain one.
     */
    public PanelImpl(boolean smallScreen, boolean framed, String constraints, String title) {
        super(new MigLayout((smallScreen ? "insets 2,gap 2," : "") + constraints));
        if (title != null) {
            setBorder(BorderFactory.createTitledBorder(title));
        } else if (framed) {
            setBorder(BorderFactory.createEtchedBorder());
        }
    }

    @Override
    public void add(Widget w, String... hints) {
        // All hints together form one MigLayout component constraint.
        super.add((Component) w, String.join(",", hints));
    }

    @Override
    public void remove(Widget w) {
        super.remove((Component) w);
    }

    @Override
    public void relayout() {
        revalidate();
        repaint();
    }
}
