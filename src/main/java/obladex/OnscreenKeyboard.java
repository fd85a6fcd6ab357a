/*
 * Builds a touch keyboard card that edits a copy of another text field's text. activateKeyabord
 * copies the target's text into the keyboard's own entry field and switches the parent card layout
 * to "kbd". The key buttons inject synthetic key events into that entry field, and Enter or Cancel
 * switch back to the card that was showing before. m_TargetField is set on activation and cleared
 * by enterAction or cancelAction, so a second activation is ignored until then.
 */
package obladex;

import com.obladex.uwk.SimpleVariable;
import com.obladex.uwk.UWKit;
import com.obladex.uwk.widgets.Button;
import com.obladex.uwk.widgets.CardLayout;
import com.obladex.uwk.widgets.Layout;
import com.obladex.uwk.widgets.TextField;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.swing.JTextField;

public class OnscreenKeyboard {
	/**
	 * Fixed 58x50 size shared by the character, backspace and arrow keys so the rows line up; the
	 * space key reuses only the height.
	 */
	private static final String BUTTON_SIZE = "width 58!,height 50!";
	private static final String BUTTON_HEIGHT = "height 50!";

	private CardLayout m_ParentLayout;
	private Layout     m_Layout;
	private TextField  m_TargetField;
	private TextField  m_EntryField;
	private String     m_PrevCard;

	/**
	 * Static, so a single open GPIO value file serves every instance and the static
	 * tactileFeedback; null means no pulse is sent.
	 */
	private static OutputStream m_GPIO;

	/**
	 * Pulses the pin by writing "1", waiting 5 ms and writing "0"; after any failure the stream is
	 * dropped, so later calls do nothing.
	 */
	static public void tactileFeedback() {
		if (null != m_GPIO) {
			try {
				m_GPIO.write("1".getBytes());
				Thread.sleep(5);
				m_GPIO.write("0".getBytes());
			} catch (Exception e) {
				e.printStackTrace();
				m_GPIO = null;
			}
		}
	}

	/**
	 * Dispatched with the entry field as source, no modifiers and the current time.
	 */
	private void sendFakeKeyEvent(int id, int keyCode, char keyChar) {
		Main.m_EventQueue.dispatchEvent(new KeyEvent((Component) m_EntryField, id, System
				.currentTimeMillis(), 0, keyCode, keyChar));
	}

	private Layout addKeys(int indent, String keySet) {
		Button b;
		Layout layout = UWKit.newLayout("insets 0,gap  0!");

		// An empty label of the given width shifts the row right, which staggers the rows at 0,
		// 30, 60 and 90.
		layout.add(UWKit.newLabel(""), "width " + indent + "!");
		for (int i = 0; i < keySet.length(); i++) {
			char c = keySet.charAt(i);
			layout.add(b = UWKit.newButton("" + c), "span 2," + BUTTON_SIZE);
			// KEY_TYPED events carry the character and use key code 0 (VK_UNDEFINED); each lambda
			// captures its own c.
			b.addActionListener(() -> sendFakeKeyEvent(KeyEvent.KEY_TYPED, 0, c));
		}

		return layout;
	}

	public OnscreenKeyboard(CardLayout parentLayout) {

		// Set up GPIO 21 as output for the tactile feedback
		if (Main.m_OSisRasbian) {
			// Up to five attempts; a failed export skips the wait and retries, and the loop stops
			// at the first attempt that opens the value file.
			for (int i = 0; i < 5; i++) {
				if (false == new File("/sys/class/gpio/gpio21").exists()) {
					System.out.println("Try to initialize GPIO 21");
					try (OutputStream exp = new FileOutputStream("/sys/class/gpio/export")) {
						exp.write("21".getBytes());
					} catch (Exception e) {
						e.printStackTrace();
						continue;
					}
				}
				try {
					// Gives the kernel time to create the gpio21 files after export, before the
					// direction is written.
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				try {
					try (OutputStream dir = new FileOutputStream("/sys/class/gpio/gpio21/direction")) {
						dir.write("out".getBytes());
					}
					m_GPIO = new FileOutputStream("/sys/class/gpio/gpio21/value");
					break;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		m_ParentLayout = parentLayout;

		/** Entry field with Cancel/Enter buttons above the key rows */
		Layout cardLayout = UWKit.newLayout("");
		Layout keyLayout  = UWKit.newLayout("");
		m_EntryField = UWKit.newTextField(new SimpleVariable(""), 18.0, 20);
		Button cancelButton = UWKit.newButton("Cancel");
		Button enterButton  = UWKit.newButton("ENTER");
		enterButton.addActionListener(this::enterAction);
		cancelButton.addActionListener(this::cancelAction);
		cardLayout.add(m_EntryField, "growx,split");
		cardLayout.add(cancelButton, "aligny center,height 60!");
		cardLayout.add(enterButton,  "aligny center,height 60!,wrap");
		cardLayout.add(keyLayout, "span 3");

		Layout bottomLayout = UWKit.newLayout();
		Button spaceButton = UWKit.newButton("");
		Button backButton  = UWKit.newButton("\u232B");
		Button leftButton  = UWKit.newButton("\u25C0");
		Button rightButton = UWKit.newButton("\u25B6");
		bottomLayout.add(backButton, BUTTON_SIZE);
		bottomLayout.add(spaceButton, "gap 20,width 180!," + BUTTON_HEIGHT);
		bottomLayout.add(leftButton, "gap 20,"+ BUTTON_SIZE);
		bottomLayout.add(rightButton, BUTTON_SIZE);

		keyLayout.add(addKeys( 0, "1234567890-+="), "wrap");
		keyLayout.add(addKeys(30, "QWERTYUIOP[]"), "wrap");
		keyLayout.add(addKeys(60, "ASDFGHJKL:*"), "wrap");
		keyLayout.add(addKeys(90, "ZXCVBNM,./"), "wrap");

		keyLayout.add(bottomLayout,"center");

		/** Ensure card is centerd */
		Layout centerLayout = UWKit.newLayout("align center center,");
		centerLayout.add(cardLayout);

		/** Ending the edit in the entry field commits or cancels the input */
		m_EntryField.setEditListener(enter -> {
			if (enter) {
				enterAction();
			} else {
				cancelAction();
			}
		});

		spaceButton.addActionListener(() -> sendFakeKeyEvent(KeyEvent.KEY_TYPED, 0, ' '));
		backButton.addActionListener(() -> {
			// Editing keys are sent as press/release pairs with a key code, because Swing text
			// fields bind backspace and the arrows to pressed keys rather than typed characters.
			sendFakeKeyEvent(KeyEvent.KEY_PRESSED, KeyEvent.VK_BACK_SPACE, '\b');
			sendFakeKeyEvent(KeyEvent.KEY_RELEASED, KeyEvent.VK_BACK_SPACE, '\b');
		});
		leftButton.addActionListener(() -> {
			sendFakeKeyEvent(KeyEvent.KEY_PRESSED, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED);
			sendFakeKeyEvent(KeyEvent.KEY_RELEASED, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED);
		});
		rightButton.addActionListener(() -> {
			sendFakeKeyEvent(KeyEvent.KEY_PRESSED, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED);
			sendFakeKeyEvent(KeyEvent.KEY_RELEASED, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED);
		});

		/** Top level layout of the keyboard card */
		m_Layout = centerLayout;
	}

	private void cancelAction() {
		// Leaves the target's text unchanged and clears the target so the next activateKeyabord is
		// accepted.
		m_ParentLayout.selectCard(m_PrevCard);
		m_TargetField = null;
	}

	private void enterAction() {
		if (null == m_TargetField) {
			return;
		}
		m_TargetField.setFieldText(m_EntryField.getFieldText());

		// The target is notified of the new text before the card switches back.
		m_TargetField.fireOnEndEdit(true);
		m_ParentLayout.selectCard(m_PrevCard);
		m_TargetField = null;
	}

	public Layout getLayout() {
		return m_Layout;
	}

	public void activateKeyabord(TextField target) {
		// Ignoring the keyboard's own entry field keeps it from becoming its own target.
		if (target == m_EntryField) {
			return;
		}
		
		if (  null != m_TargetField ) {
			// keyboard already visible
			return;
		}

		m_TargetField = target;
		/** Reset before presenting to the user */
		m_EntryField.setFieldText(m_TargetField.getFieldText());
		// Selecting the copied text lets the first key typed replace it.
		m_EntryField.selectAll();

		// selectCard returns the card that was showing; it is kept so Enter or Cancel can restore
		// it.
		m_PrevCard = m_ParentLayout.selectCard("kbd");

		/** Give the focus to the entry field shortly after the card switch */
		UWKit.scheduleInEDT(10, 0, () -> {
			((JTextField)m_EntryField).setFocusable(true);
			((JTextField)m_EntryField).requestFocus();
		});
	}

	private void returnToPrevCard() {
		m_ParentLayout.selectCard(m_PrevCard);
	}

	private void appendEntry(String b) {
		m_EntryField.setFieldText(m_EntryField.getFieldText() + b);
	}
 
	/**
	 * Copies and notifies like enterAction but leaves the card and m_TargetField as they are;
	 * m_TargetField must be non-null.
	 */
	private void commitEntry() {
		m_TargetField.setFieldText(m_EntryField.getFieldText());
		m_TargetField.fireOnEndEdit(true);
	}
}
