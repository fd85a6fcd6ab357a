/*
 * Builds the Swing implementations of the toolkit's widgets, and runs the single application
 * window along with its dialogs, file dialog, click sound, timers and screenshots. The constructor
 * must run first: it creates the static main window that setRootWidget, realize, the dialogs and
 * makeScreenshot all use, and realize then sizes and shows that window. The dialog methods share
 * the fields that hold the open dialog and its pending callback, so only one dialog is tracked at
 * a time. Static fields carry settings that other code reads, such as the small-screen flag passed
 * to each panel and the text-field callback used by TextFieldImpl.
 */
package swing;

import com.obladex.uwk.DialogCallback;
import com.obladex.uwk.Observer;
import com.obladex.uwk.ResourceLoader;
import com.obladex.uwk.SimpleVariable;
import com.obladex.uwk.TextFieldCallback;
import com.obladex.uwk.Variable;
import com.obladex.uwk.widgets.Button;
import com.obladex.uwk.widgets.Canvas;
import com.obladex.uwk.widgets.CardLayout;
import com.obladex.uwk.widgets.CheckBox;
import com.obladex.uwk.widgets.ColorPicker;
import com.obladex.uwk.widgets.ComboBox;
import com.obladex.uwk.widgets.FileDialogCallback;
import com.obladex.uwk.widgets.Image;
import com.obladex.uwk.widgets.Label;
import com.obladex.uwk.widgets.Layout;
import com.obladex.uwk.widgets.OpenGLCanvas;
import com.obladex.uwk.widgets.Picture;
import com.obladex.uwk.widgets.RadioButton;
import com.obladex.uwk.widgets.SourceCodeEditor;
import com.obladex.uwk.widgets.SplitLayout;
import com.obladex.uwk.widgets.TabbedLayout;
import com.obladex.uwk.widgets.TextField;
import com.obladex.uwk.widgets.ToggleButton;
import com.obladex.uwk.widgets.Widget;
import com.obladex.uwk.widgets.WidgetFactory;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLProfile;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FocusTraversalPolicy;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

public class SwingWidgetFactory implements WidgetFactory {

	/**
	 * Static, so every factory and every static helper share one window; each new factory replaces
	 * it.
	 */
	public static JFrame m_Window;
	/**
	 * The dialog now shown, set when a dialog becomes visible and cleared when it is hidden; if it
	 * is still set when another dialog opens, the nested-dialog warning is printed.
	 */
	JDialog m_Dialog;
	/**
	 * Callback of the shown dialog; whichever path closes the dialog first takes it and clears it,
	 * so it is told at most once.
	 */
	DialogCallback m_DialogCallback;
	/**
	 * Set from the constructor argument and passed to each panel that createLayout makes.
	 */
	static boolean m_SmallScreenMode;
	/**
	 * Read by playClickSound; it is false by default, so clicks stay silent until it is enabled.
	 */
	public static boolean m_EnableClickSound;
	JFileChooser m_FileChooser;
	FileDialog m_FileDialog;
	/**
	 * Static so TextFieldImpl can report mouse presses to it; null means presses are not reported.
	 */
	static TextFieldCallback m_TextFieldCallback; 
	
	
	
	@Override
	public Canvas createCanvas(final Canvas.OnPaintCallback onPaint) {
		return new CanvasImpl(onPaint);
	}

	
	@Override
	public Image createImage(ResourceLoader loader, String src) {
		return new ImageImpl(loader.loadImage(src));
	}

	@Override
	public Button createButton(ResourceLoader loader, String look, String text) {
		return new ButtonImpl(loader, look, text);
	}

	@Override
	public ToggleButton createToggleButton(ResourceLoader loader, String look, String text) {
		return new ToggleButtonImpl(loader, look, text);
	}

	@Override
	public CheckBox createCheckBox(String text) {
		return new CheckBoxImpl(text);
	}

	@Override
	public RadioButton createRadioButton(String text) {
		return new RadioButtonImpl(text);
	}

	@Override
	public Label createLabel(String text) {
		return new LabelImpl(text);
	}

	@Override
	public TextField createTextField(String text, double FontSize, int numDigits, boolean alignRight) {
		return new TextFieldImpl(text, FontSize, numDigits, alignRight);
	}

	@Override
	public ComboBox craeteComboBox(Object[] items) {
		return new ComboBoxImpl(items);
	}

	@Override
	public TabbedLayout createTabbedLayout() {
		return new TabbedLaytoutImpl();
	}

	@Override
	public CardLayout createCardLayout() {
		return new CardLayoutImpl();
	}

	@Override
	public Picture createPicture(ResourceLoader loader, String src) {
		return new PictureImpl(loader, src);
	}

	@Override
	public void setRootWidget(Widget w) {
		// The window holds only one root, so the content pane is emptied first; the widget must be
		// an AWT Component or the cast throws ClassCastException.
		m_Window.getContentPane().removeAll();
		m_Window.getContentPane().add((Component) w);
	}

	@Override
	public Layout createLayout(boolean framed, String constraints, String title) {
		return new PanelImpl(m_SmallScreenMode, framed, constraints, title);
	}

	@Override
	public SplitLayout createSplitLayout(Widget left, Widget right) {
		return new SplitLayoutImpl(left, right);
	}

	@Override
	public OpenGLCanvas createOpenGLView() {
		return new OpenGLViewImpl(new GLCapabilities(GLProfile.getDefault()));
	}
	

	@Override
	public void realize() {
		// Packs to preferred sizes and shrinks to the minimum size, then raises the minimum to at
		// least 800 by 480; since setMinimumSize enlarges a smaller window, a layout needing 640
		// by 400 opens at 800 by 480, while one needing 900 by 500 keeps that size.
		m_Window.pack();
		m_Window.setSize(m_Window.getMinimumSize());
		Dimension d = m_Window.getMinimumSize();
		if (d.height < 480) {
			d.height = 480;
		}
		if (d.width < 800) {
			d.width = 800;
		}

		m_Window.setMinimumSize(d);
		m_Window.setVisible(true);
		System.out.println("WINDOW SIZE " + m_Window.getWidth() + " x " + m_Window.getHeight());
	}

	public SwingWidgetFactory(int smallScreen, final Runnable onFirstPaint) {
		JFrame.setDefaultLookAndFeelDecorated(false);
		// Frame that runs onFirstPaint once, after the normal painting, so the callback sees a
		// window already drawn; later paints skip it because the flag is cleared even when no
		// callback is given.
		m_Window = new JFrame() {
			boolean m_FirstPaint = true;

			@Override
			public void paint(Graphics g) {
				super.paint(g);
				if (m_FirstPaint && onFirstPaint != null) {
					onFirstPaint.run();
				}
				m_FirstPaint = false;
			}
		};
		// Every query answers null, so the window offers no first, default, next or previous
		// component for keyboard focus traversal.
		m_Window.setFocusTraversalPolicy(new FocusTraversalPolicy() {
			@Override
			public Component getLastComponent(Container aContainer) {
				return null;
			}

			@Override
			public Component getFirstComponent(Container aContainer) {
				return null;
			}

			@Override
			public Component getDefaultComponent(Container aContainer) {
				return null;
			}

			@Override
			public Component getComponentBefore(Container aContainer, Component aComponent) {
				return null;
			}

			@Override
			public Component getComponentAfter(Container aContainer, Component aComponent) {
				return null;
			}
		});

		// Any nonzero value turns small-screen mode on.
		m_SmallScreenMode = smallScreen != 0;
	}

	@Override
	public void click() {
		playClickSound();
	}
	
	/**
	 * Shrinks an image by 24 pixels in width and 16 in height, but never below 24 by 24: 100 by 50
	 * becomes 76 by 34, and 30 by 30 becomes 24 by 24. The source is stretched into the new size,
	 * not cropped.
	 */
	static BufferedImage scale(BufferedImage image) {
		int w = image.getWidth() - 14 - 10;
		if (w < 24 ) {
			w = 24;
		}
		int h = image.getHeight() - 16;
		if (h < 24 ) {
			h = 24;
		}
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_4BYTE_ABGR);
		bi.getGraphics().drawImage(image,0,0, w, h, null);
		return bi;
	}

	public static void playClickSound() {
		if (!m_EnableClickSound)
			return;
		// The sound is loaded as a resource beside this class on every call, so each click opens a
		// fresh stream and clip.
		try (AudioInputStream audioStream = AudioSystem.getAudioInputStream(SwingWidgetFactory.class.getResource("click.wav"));
				Clip audioClip     = AudioSystem.getClip()) {
			audioClip.open(audioStream);
			audioClip.start();
			// drain blocks the caller until the click has played; then the clip and the stream
			// are closed. Any failure, such as a missing resource or no audio device, is
			// swallowed, so no sound plays and nothing is reported.
			audioClip.drain();
		} catch (Exception e) {
		}
	}

	@Override
	public void beep() {
		java.awt.Toolkit.getDefaultToolkit().beep();
	}

	@Override
	public void scheduleInEDT(Runnable runnable) {
		javax.swing.SwingUtilities.invokeLater(runnable);
	}

	@Override
	public void scheduleInEDT(final int delay, final int interval, final Runnable task) {
		// Daemon timer thread, so a pending task does not keep the JVM running; the timer thread
		// only posts the task to the event dispatch thread.
		final java.util.Timer t = new java.util.Timer(true);
		t.schedule(new java.util.TimerTask() {
			public void run() {
				// Interval 0 means run once: the timer cancels itself on its first firing, and the
				// period of 1 below is there only because schedule rejects a zero period. Delay
				// 500 with interval 0 runs the task once after half a second; interval 100 repeats
				// it every 100 ms.
				if (interval == 0) {
					t.cancel();
				}
				javax.swing.SwingUtilities.invokeLater(task);
			}
		}, delay, interval > 0 ? interval : 1);
	}

	@Override
	public SourceCodeEditor createSourceCodeEditor(boolean createNew, File file) {
		return new SourceCodeEditorImpl(createNew, file);
	}

	
	public static void makeScreenshot(File output, double scaleX, double scaleY) {
		try {
			final JFrame window = m_Window;
			Rectangle rectangle = window.getBounds();
			// Drawing is doubled for high-density screens, so an 800 by 600 window gives a 1600 by
			// 1200 image. A nonzero scaleX or scaleY changes only the image size, not the drawing
			// scale: scaleX 0.5 gives 800 pixels holding the left half of the doubled drawing, and
			// zero leaves that side as it is.
			double retina = 2;
			int width = (int) (retina * rectangle.width);
			int height = (int) (retina * rectangle.height);
			if ( scaleX != 0 )  {
				width = (int)( width * scaleX);
			}			
			if ( scaleY != 0 )  {
				height = (int)( height * scaleY);
			}			
			BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2d = (Graphics2D) bufferedImage.getGraphics();
			g2d.scale(retina, retina);
			// The frame paints itself into the image instead of the screen being read; a write
			// failure is printed and not passed on.
			window.paint(g2d);
			ImageIO.write(bufferedImage, "png", output);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	@Override
	public void showFileDialog(final String initialDirectory, boolean save, final FileDialogCallback fileCallback) {
		// Made once with no owner and reused, so the mode and directory are set again on each
		// call.
		if ( m_FileDialog == null ) {
			m_FileDialog = new FileDialog((Dialog)null);
		}
		if(save) {
			m_FileDialog.setMode(FileDialog.SAVE);
		} else {
			m_FileDialog.setMode(FileDialog.LOAD);
		}
		// A directory that does not exist is ignored, which leaves the dialog at its previous or
		// default directory.
		if ( initialDirectory != null ) {
			File f = new File(initialDirectory);
			if ( f != null && f.exists() ) {
				m_FileDialog.setDirectory(initialDirectory);
			}
		}
		// The AWT FileDialog is modal, so this blocks until the user picks or cancels, and the
		// callback runs before this method returns.
		m_FileDialog.setVisible(true);
		final String directory = m_FileDialog.getDirectory();
		final String file = m_FileDialog.getFile();
		// Cancelling leaves the file null, which is reported as a null path.
		if(directory != null && file != null) {
			fileCallback.onFileSelected(directory + File.separator + file);	
		} else {
			fileCallback.onFileSelected(null);	
		}
	}


	@Override
	public void showConfirmDialog(String title, Variable message, String yesText, String noText, String cancelText, DialogCallback callback) {
		// The public overloads only pick a UIManager icon key and wrap plain strings in a
		// SimpleVariable, then share the general method below.
		showConfirmDialog("OptionPane.questionIcon", title, message, yesText, noText, cancelText, callback);
	}
	
	
	@Override
	public void showConfirmDialog(String title, String message, String yesText, String noText, String cancelText, DialogCallback callback) {
		showConfirmDialog("OptionPane.questionIcon", title, new SimpleVariable(message), yesText, noText, cancelText, callback);
	}
	
	@Override
	public void showInformationDialog(String title, String message, String yesText, String noText, String cancelText, DialogCallback callback) {
		showInformationDialog(title, new SimpleVariable(message), yesText, noText, cancelText, callback);
	}
	
	@Override
	public void showInformationDialog(String title, Variable message, String yesText, String noText, String cancelText, DialogCallback callback) {
		showConfirmDialog("OptionPane.informationIcon", title, message, yesText, noText, cancelText, callback);
	}


	@Override
	public void showWarningDialog(String title, Variable message, String yesText, String noText, String cancelText, DialogCallback callback) {
		showConfirmDialog("OptionPane.warningIcon", title, message, yesText, noText, cancelText, callback);
	}
	
	@Override
	public void showWarningDialog(String title, String message, String yesText, String noText, String cancelText, DialogCallback callback) {
		showWarningDialog(title, new SimpleVariable(message), yesText, noText, cancelText, callback);
	}


	@Override
	public void showErrorDialog(String title, String message, String yesText, String noText, String cancelText, DialogCallback callback) {
		showErrorDialog(title, new SimpleVariable(message), yesText, noText, cancelText, callback);
	}


	@Override
	public void showErrorDialog(String title, Variable message, String yesText, String noText, String cancelText, DialogCallback callback) {
		showConfirmDialog("OptionPane.errorIcon", title, message, yesText, noText, cancelText, callback);
	}

	
	/**
	 * Builds a dialog with an icon, a message that follows the Variable, and up to three buttons,
	 * each shown only when its text is non-null. The callback receives YES, NO or CANCEL, and also
	 * CANCEL when the window itself is closed.
	 */
	public void showConfirmDialog(final String icon, final String title, final Variable message,  final String yesText, final String noText, final String cancelText, final DialogCallback callback) {
		final JDialog dialog = new JDialog(m_Window, title, Dialog.ModalityType.APPLICATION_MODAL) {
			// Hiding the dialog disposes it and fires CANCEL if a callback is still pending. This
			// covers closing the window. Buttons and closeDialog clear the callback first, so they
			// do not also report CANCEL.
			public void setVisible(boolean visible) {
				if(visible == true) {
					if ( m_Dialog != null) {
						System.err.println("WARNING! Nested dialogs not supported");
					}
					m_Dialog = this;
					m_DialogCallback = callback;
					super.setVisible(true);
				}else {
					super.setVisible(false);
					dispose();
					if ( m_Dialog == null) {
						System.err.println("WARNING! Dialog already closed");
					}
					m_Dialog = null;
					if ( m_DialogCallback != null) {
						DialogCallback cb = m_DialogCallback;
						m_DialogCallback = null;
						cb.onClose(DialogCallback.DialogOptions.CANCEL);
					}
				}
			}
		};
		
		// MigLayout grid: the icon goes in column 1 and the message in columns 2 to 4 of row 1,
		// with the buttons on row 2; sgx 1 gives the buttons one shared width, and the tags let
		// MigLayout order the buttons by platform convention.
		JPanel jc = new JPanel(new MigLayout());
		if ( icon != null ) {
			JLabel ico = new JLabel(UIManager.getIcon(icon));
			jc.add(ico, "cell 1 1,top");
		}
		JLabel textl = new JLabel();
		jc.add(textl, "cell 2 1, span 3,gap 10 10 10 20, top");
		// The message is wrapped in HTML so the label breaks long text and can show markup; each
		// change of the Variable rewrites the label.
		final Observer text = o -> textl.setText("<html>" + ((Variable) o).getValue() + "</html>");
		message.addObserver(text);
		// The disposed dialog no longer follows the message.
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				message.removeObserver(text);
			}
		});
		if ( yesText != null ) {
			JButton ok = new JButton(yesText);
			jc.add(ok, "sgx 1,cell 3 2,w 80,tag yes");
			ok.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The answer is delivered after the dialog is disposed and m_Dialog is
					// cleared, so the callback can open another dialog without triggering the
					// nested-dialog warning.
					DialogCallback cb = m_DialogCallback;
					m_DialogCallback = null;
					dialog.setVisible(false);
					if ( cb != null ) {
						cb.onClose(DialogCallback.DialogOptions.YES);
					}
				}
			});
		}
		if ( cancelText != null ) {
			JButton cancel = new JButton(cancelText);
			jc.add(cancel, "sgx 1,cell 4 2,tag cancel");

			cancel.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					DialogCallback cb = m_DialogCallback;
					m_DialogCallback = null;
					dialog.setVisible(false);
					if ( cb != null ) {
						cb.onClose(DialogCallback.DialogOptions.CANCEL);
					}
				}
			});
		}
		if ( noText != null ) {
			JButton no = new JButton(noText);
			jc.add(no, "sgx 1,cell 4 2,tag cancel");
			no.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					DialogCallback cb = m_DialogCallback;
					m_DialogCallback = null;
					dialog.setVisible(false);
					if ( cb != null ) {
						cb.onClose(DialogCallback.DialogOptions.NO);
					}
				}
			});
		}

		dialog.add(jc);
		dialog.pack();
		// Centres the dialog horizontally over the window and places it a third of the way down: a
		// 300 by 150 dialog over an 800 by 600 window at 100,50 goes to 350,200.
		// getLocationOnScreen requires the main window to be showing.
		Dimension jf = m_Window.getSize();
		Point jfloc = m_Window.getLocationOnScreen();
		Dimension dd = dialog.getSize();
		dialog.setBounds((jf.width - dd.width) /2 + jfloc.x, (jf.height - dd.height) / 3 + jfloc.y, dd.width, dd.height);
        // setModal(false) replaces the application modality given above, so the dialog is modeless
        // and setVisible returns at once; answers arrive only through the callback.
        dialog.setModal(false);
		dialog.setVisible(true);
	}

	@Override
	public Layout createScrollLayout() {
		return new ScrollPaneImpl();
	}


	/**
	 * Scroll layout with the vertical bar always shown and no horizontal bar, so content must fit
	 * the width.
	 */
	static class ScrollPaneImpl extends JScrollPane implements Layout {
		
		public ScrollPaneImpl() {
			super(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		}

		@Override
		public void add(Widget toAdd, String... placemengHints) {
			// A JViewport holds a single view, so each add replaces the previous content;
			// placement hints are ignored.
			getViewport().add((Component) toAdd);
		}
		@Override
		public void remove(Widget toRemove) {
		}
		

		@Override
		public void relayout() {
			validate();
		}
		
	}


	@Override
	public void closeDialog() {
		// Closed by the program, not answered: the pending callback is dropped, not told CANCEL.
		if ( m_Dialog != null ) {
			m_DialogCallback = null;
			m_Dialog.setVisible(false);
		}
	}


	@Override
	public ColorPicker createColorPicker() {
		return new ColorPickerImpl();
	}

	@Override
	public void setTextFieldCallback(TextFieldCallback tFC) {
		// Stored statically, so the latest call applies to every text field.
		m_TextFieldCallback = tFC;
	}

	
}
