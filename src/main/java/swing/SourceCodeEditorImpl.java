/*
 * Wraps a monospaced JTextArea in a scroll pane. An UndoManager records every edit, and each
 * insert or removal is reported to the change listeners. Two whole-width line highlights, the
 * error line and the current line, are each held by the mark object that the Highlighter returned
 * for them, and mark() replaces that object on every move.
 */
package swing;

import com.obladex.uwk.widgets.ChangeListener;
import com.obladex.uwk.widgets.SourceCodeEditor;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Highlighter;
import javax.swing.undo.UndoManager;

/**
 * A scrolling plain-text G-code editor. Files are read and written as ISO-8859-1, so every byte
 * of a file comes back unchanged when it is saved.
 */
class SourceCodeEditorImpl extends JScrollPane implements SourceCodeEditor {

    /**
     * Light red fill for the error line.
     */
    private static final Highlighter.HighlightPainter ERROR_LINE = linePainter(new Color(255, 190, 190));

    /**
     * Light blue fill for the current line.
     */
    private static final Highlighter.HighlightPainter CURRENT_LINE = linePainter(new Color(190, 225, 255));

    private final JTextArea m_Text = new JTextArea();

    private final UndoManager m_Undo = new UndoManager();

    private final List<ChangeListener> m_Listeners = new ArrayList<>();

    /**
     * The Highlighter tag of the error line, or null when no line is marked; mark needs it to
     * remove the old highlight.
     */
    private Object m_ErrorMark;

    private Object m_CurrentMark;

    public SourceCodeEditorImpl(boolean createNew, File file) {
        m_Text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 14));
        setViewportView(m_Text);
        // With createNew the editor starts empty and the file is not read.
        if (!createNew) {
            try {
                m_Text.setText(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1));
            } catch (IOException e) {
                // Wrapped so a read failure leaves the constructor as an unchecked exception.
                throw new UncheckedIOException(e);
            }
        }
        // Both listeners are added after the file text is set, so loading is neither undoable nor
        // reported as a change.
        m_Text.getDocument().addUndoableEditListener(m_Undo);
        m_Text.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                changed();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                changed();
            }

            // Attribute changes are not text edits, so they are not reported.
            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        });
    }

    /**
     * Fills the whole width of the line that starts at p0.
     */
    private static Highlighter.HighlightPainter linePainter(Color color) {
        return (g, p0, p1, bounds, text) -> {
            try {
                // Only the y and height of the line's first character are used; the fill runs from
                // x 0 across the full width of the area.
                Rectangle r = text.modelToView2D(p0).getBounds();
                g.setColor(color);
                g.fillRect(0, r.y, text.getWidth(), r.height);
            } catch (BadLocationException e) {
                throw new IllegalStateException(e);
            }
        };
    }

    private void changed() {
        for (ChangeListener l : m_Listeners) {
            // Each listener is given the editor itself; undo and redo change the document too, so
            // they are reported as well.
            l.stateChanged(this);
        }
    }

    /**
     * Moves a line mark: removes mark, then adds one for line (from 1) if the text has that line.
     * Returns the new mark, or null.
     */
    private Object mark(Object mark, int line, Highlighter.HighlightPainter painter) {
        Highlighter h = m_Text.getHighlighter();
        if (mark != null) {
            h.removeHighlight(mark);
        }
        Object newMark = null;
        // A line that is 0, negative or past the last line only clears the old mark and gives
        // null.
        if (line > 0 && line <= m_Text.getLineCount()) {
            try {
                // Lines are counted from 1 here and from 0 by JTextArea.
                newMark = h.addHighlight(m_Text.getLineStartOffset(line - 1), m_Text.getLineEndOffset(line - 1), painter);
            } catch (BadLocationException e) {
                throw new IllegalStateException(e);
            }
        }
        // The marks fill the whole width, beyond the range the highlighter repaints.
        m_Text.repaint();
        return newMark;
    }

    @Override
    public String getText() {
        return m_Text.getText();
    }

    @Override
    public void save(File file) throws IOException {
        // Characters above U+00FF cannot be encoded in ISO-8859-1 and are written as '?'.
        Files.write(file.toPath(), m_Text.getText().getBytes(StandardCharsets.ISO_8859_1));
    }

    @Override
    public void undo() {
        // The check avoids the exception UndoManager throws when there is nothing to undo.
        if (m_Undo.canUndo()) {
            m_Undo.undo();
        }
    }

    @Override
    public void redo() {
        if (m_Undo.canRedo()) {
            m_Undo.redo();
        }
    }

    @Override
    public void cut() {
        m_Text.cut();
    }

    @Override
    public void copy() {
        m_Text.copy();
    }

    @Override
    public void paste() {
        m_Text.paste();
    }

    @Override
    public void setErrorLine(int line) {
        // The returned tag is kept so the next call can remove this highlight.
        m_ErrorMark = mark(m_ErrorMark, line, ERROR_LINE);
    }

    @Override
    public void setCurrentLine(int line) {
        m_CurrentMark = mark(m_CurrentMark, line, CURRENT_LINE);
        // A null mark means the line is out of range, and then the caret stays where it is.
        if (m_CurrentMark != null) {
            // The caret goes to the line, which scrolls it into view.
            m_Text.setCaretPosition(((Highlighter.Highlight) m_CurrentMark).getStartOffset());
        }
    }

    @Override
    public void setEditable(boolean editable) {
        m_Text.setEditable(editable);
    }

    @Override
    public void addChangeListener(ChangeListener lsnr) {
        m_Listeners.add(lsnr);
    }
}
