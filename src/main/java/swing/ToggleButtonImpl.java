package swing;

import com.obladex.uwk.ResourceLoader;
import com.obladex.uwk.widgets.ToggleButton;

import javax.swing.JToggleButton;

/**
 * A ButtonImpl with a toggle model, so it keeps its selected look between clicks.
 */
class ToggleButtonImpl extends ButtonImpl implements ToggleButton {

    public ToggleButtonImpl(ResourceLoader loader, String look, String text) {
        super(loader, look, text);
        setModel(new JToggleButton.ToggleButtonModel());
    }
}
