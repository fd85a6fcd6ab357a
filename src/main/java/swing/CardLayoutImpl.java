/*
 * Panel showing one named card at a time through AWT CardLayout; cards enter only through addCard,
 * and the first one added counts as selected.
 */
package swing;

import com.obladex.uwk.widgets.CardLayout;
import com.obladex.uwk.widgets.Widget;

import javax.swing.JComponent;
import javax.swing.JPanel;

class CardLayoutImpl extends JPanel implements CardLayout {

    private String m_Selected;

    public CardLayoutImpl() {
        super(new java.awt.CardLayout());
    }

    @Override
    public void add(Widget view, String ... constraints) {
        throw new IllegalArgumentException("use addCard() to add widgets to CardLayout");
    }

    @Override
    public void addCard(String name, Widget view) {
        super.add(name, (JComponent) view);
        ((JComponent) view).setName(name);

        if (m_Selected == null) {
            m_Selected = name;
        }
    }


    @Override
    public String selectCard(String name) {
        java.awt.CardLayout cl = (java.awt.CardLayout) getLayout();
        String old_card        = m_Selected;

        // The name is recorded even if no card has it, and CardLayout.show then leaves the view
        // unchanged. Returns the previous name, null before any card was added.
        m_Selected = name;
        cl.show(this, m_Selected);

        return old_card;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // ignore
    }

}
