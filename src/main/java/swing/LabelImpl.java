/*
 * A plain Swing text label that serves as the toolkit's Label.
 */
package swing;

import com.obladex.uwk.widgets.Label;

import javax.swing.JLabel;

class LabelImpl extends JLabel implements Label {

    public LabelImpl(String text) {
        super(text);
    }
}
