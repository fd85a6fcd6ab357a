/*
 * A drop-down of the given items that never takes keyboard focus and passes each Swing action on
 * to the toolkit's ActionListener.
 */
package swing;

import com.obladex.uwk.widgets.ActionListener;
import com.obladex.uwk.widgets.ComboBox;

import javax.swing.JComboBox;

class ComboBoxImpl extends JComboBox<Object> implements ComboBox {

    public ComboBoxImpl(Object[] items) {
        super(items);
        setFocusable(false);
    }

    @Override
    public void addActionListener(ActionListener lsnr) {
        super.addActionListener(e -> lsnr.onAction());
    }
}
