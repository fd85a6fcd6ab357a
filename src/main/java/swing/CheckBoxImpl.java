package swing;

import com.obladex.uwk.widgets.ActionListener;
import com.obladex.uwk.widgets.CheckBox;

import javax.swing.JCheckBox;

class CheckBoxImpl extends JCheckBox implements CheckBox {

    public CheckBoxImpl(String text) {
        super(text);
        // Like the buttons, clicking it leaves keyboard focus where it was.
        setFocusable(false);
    }

    @Override
    public void addActionListener(ActionListener lsnr) {
        super.addActionListener(e -> lsnr.onAction());
    }
}
