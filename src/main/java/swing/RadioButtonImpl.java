/*
 * A radio button that leaves keyboard focus where it was when clicked and passes each Swing action
 * on to the toolkit listener.
 */
package swing;

import com.obladex.uwk.widgets.ActionListener;
import com.obladex.uwk.widgets.RadioButton;

import javax.swing.JRadioButton;

class RadioButtonImpl extends JRadioButton implements RadioButton {

    public RadioButtonImpl(String text) {
        super(text);
        setFocusable(false);
    }

    @Override
    public void addActionListener(ActionListener lsnr) {
        super.addActionListener(e -> lsnr.onAction());
    }
}
