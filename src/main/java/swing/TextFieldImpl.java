/*
 * Text field that takes keyboard focus only on demand: it starts unfocusable, and a mouse press
 * makes it focusable, requests focus and tells the factory's static text-field callback. Enter
 * reports onEndEdit(true) and Escape reports onEndEdit(false) to the edit listener. Both make the
 * field unfocusable again, as does losing focus once a listener has been added through
 * addFocusListener. Its minimum width fits numDigits zeros at the chosen font.
 */
package swing;

import com.obladex.uwk.widgets.EditListener;
import com.obladex.uwk.widgets.FocusListener;
import com.obladex.uwk.widgets.TextField;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

class TextFieldImpl extends JTextField implements TextField {

	private EditListener m_EditListener;

	/**
	 * Builds a string of numDigits zeros; zero or a negative count gives an empty string.
	 */
	private static String fill(int numDigits) {
		String s = "";
		for (int i = 0 ; i < numDigits; ++i) {
			s = s + "0";	
		}
		return s;
	}
		
	@Override
	public void setColor ( int foreground, int background ) {
		setForeground( new  Color (foreground));
		setBackground( new  Color (background));
	}

	public TextFieldImpl(String text, double FontSize, int numDigits, boolean alignRight) {
		super(fill(numDigits));
		setFont(getFont().deriveFont((float)FontSize));
		if (alignRight) {
			setHorizontalAlignment(SwingConstants.RIGHT);
		}
		// The zeros are still the text at this point, so the minimum size fits numDigits digits at
		// the new font, and setting the real text afterwards does not change it; four digits at 20
		// points leave room for 0000.
		setMinimumSize(new Dimension(super.getPreferredSize()));
		setFieldText(text);

		setFocusable(false);
		
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				setFocusable(true);
				requestFocus();
				if ( SwingWidgetFactory.m_TextFieldCallback != null ) {
					SwingWidgetFactory.m_TextFieldCallback.textFieldClicked(TextFieldImpl.this);
				}
			}
		});
		
		getInputMap().put(KeyStroke.getKeyStroke("ESCAPE"), "cancelcommand");
        getActionMap().put("cancelcommand", new AbstractAction() {
        	public void actionPerformed(ActionEvent e) {
        		setFocusable(false);
				if ( m_EditListener != null ) {
					m_EditListener.onEndEdit(false);
				}
        	}
        });
        
        addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if ( m_EditListener != null ) {
					m_EditListener.onEndEdit(true);
				}
        		setFocusable(false);
			}
        });
	}
	
	@Override
	public void fireOnEndEdit(boolean onOk) {
		if ( m_EditListener != null ) {
			m_EditListener.onEndEdit(onOk);
		}
	}
	
	@Override
	public void setEditListener(EditListener l) {
		m_EditListener = l;
	}
		

	@Override
	public void addFocusListener(final FocusListener f) {
		super.addFocusListener(new java.awt.event.FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				f.focusGained(TextFieldImpl.this);
			}
			@Override
			public void focusLost(FocusEvent e) {
				f.focusLost(TextFieldImpl.this);
				setFocusable(false);
			}
		});
	}


	@Override
	public String getFieldText() {
		return super.getText();
	}


	@Override
	public void setFieldText(String text) {
		super.setText(text);
	}



}
