package obladex;

import com.obladex.uwk.DialogCallback;
import com.obladex.uwk.SimpleVariable;
import com.obladex.uwk.UWKit;
import com.obladex.uwk.widgets.Button;
import com.obladex.uwk.widgets.Layout;
import com.obladex.uwk.widgets.SourceCodeEditor;
import com.obladex.uwk.widgets.Widget;

import obladex.gcode.FilePos;
import obladex.gcode.FileReader;
import obladex.gcode.Machcode;
import obladex.gcode.Parser;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.Timer;

import motorcontrol.MachController;
import motorcontrol.MachiningState;

import swing.SwingWidgetFactory;

/**
 * The G-code editor: a tab per open file, the New, Open, Save and Close buttons, and the File and
 * Edit menus on Main's menu items. The file of the selected tab is the main program. Every change
 * recompiles it in the background; a program that compiles is loaded into the controller when the
 * machine is stopped, and a compile error is shown and marked. Editing is locked while the
 * machine runs or holds.
 */
public class GCodeEditorPanel
{
   private static final int COMPILE_DELAY = 300; // ms after the last change

   private static class Tab
   {
      final File             m_File;
      final String           m_Path; // canonical
      final SourceCodeEditor m_Editor;
      boolean                m_Modified;

      Tab(File file, SourceCodeEditor editor) throws IOException
      {
         m_File   = file;
         m_Path   = file.getCanonicalPath();
         m_Editor = editor;
      }
   }

   private final Main           m_Main;
   private final Layout         m_Layout;
   private final Layout         m_TabRow       = UWKit.newLayout("insets 0,gap 0");
   private final Layout         m_EditorArea   = UWKit.newLayout("fill,insets 0");
   private final ArrayList<Tab> m_Tabs         = new ArrayList<>();
   private final List<Widget>   m_TabButtons   = new ArrayList<>();
   private final Timer          m_CompileTimer = new Timer(COMPILE_DELAY, e -> compile());
   private final Button         m_NewButton, m_OpenButton, m_SaveButton, m_CloseButton;
   private Tab                  m_Current;
   private boolean              m_Locked;
   private FilePos              m_CurrentPos;
   private Tab                  m_CurrentPosTab;

   /**
    * Builds the editor with the status panel below it, and puts its menus on the main window.
    */
   public GCodeEditorPanel(Main main, Layout statusPanelLayout)
   {
      m_Main = main;
      m_CompileTimer.setRepeats(false);

      m_NewButton   = UWKit.newButton("New");
      m_OpenButton  = UWKit.newButton("Open");
      m_SaveButton  = UWKit.newButton("Save");
      m_CloseButton = UWKit.newButton("Close");
      m_NewButton.addActionListener(this::newFile);
      m_OpenButton.addActionListener(this::openFile);
      m_SaveButton.addActionListener(this::saveFile);
      m_CloseButton.addActionListener(this::closeFile);

      Layout top = UWKit.newLayout("insets 0,gap 2");
      top.add(m_NewButton);
      top.add(m_OpenButton);
      top.add(m_SaveButton);
      top.add(m_CloseButton, "gapright 10");
      top.add(m_TabRow, "growx,push");

      m_Layout = UWKit.newLayout("flowy,fill,insets 0,gap 2");
      m_Layout.add(top, "growx");
      m_Layout.add(m_EditorArea, "grow,push");
      m_Layout.add(statusPanelLayout, "growx");

      main.m_NewMenuItem   = menuItem("New...", null, this::newFile);
      main.m_OpenMenuItem  = menuItem("Open...", null, this::openFile);
      main.m_SaveMenuItem  = menuItem("Save", null, this::saveFile);
      main.m_CloseMenuItem = menuItem("Close", null, this::closeFile);
      main.m_UndoMenuItem  = menuItem("Undo", KeyEvent.VK_Z, () -> m_Current.m_Editor.undo());
      main.m_RedoMenuItem  = menuItem("Redo", KeyEvent.VK_Y, () -> m_Current.m_Editor.redo());
      main.m_CutMenuItem   = menuItem("Cut", null, () -> m_Current.m_Editor.cut());
      main.m_CopyMenuItem  = menuItem("Copy", null, () -> m_Current.m_Editor.copy());
      main.m_PasteMenuItem = menuItem("Paste", null, () -> m_Current.m_Editor.paste());

      JMenu file = new JMenu(main.m_Dictionary.lookup("File"));
      file.add(main.m_NewMenuItem);
      file.add(main.m_OpenMenuItem);
      file.add(main.m_SaveMenuItem);
      file.add(main.m_CloseMenuItem);
      JMenu edit = new JMenu(main.m_Dictionary.lookup("Edit"));
      edit.add(main.m_UndoMenuItem);
      edit.add(main.m_RedoMenuItem);
      edit.addSeparator();
      edit.add(main.m_CutMenuItem);
      edit.add(main.m_CopyMenuItem);
      edit.add(main.m_PasteMenuItem);
      main.m_MenuBar = new JMenuBar();
      main.m_MenuBar.add(file);
      main.m_MenuBar.add(edit);
      SwingWidgetFactory.m_Window.setJMenuBar(main.m_MenuBar);

      enableButtons();
   }

   private JMenuItem menuItem(String text, Integer ctrlKey, Runnable action)
   {
      JMenuItem item = new JMenuItem(m_Main.m_Dictionary.lookup(text));
      if (ctrlKey != null)
         item.setAccelerator(KeyStroke.getKeyStroke(ctrlKey, InputEvent.CTRL_DOWN_MASK));
      item.addActionListener(e -> action.run());
      return item;
   }

   public Layout getLayout()
   {
      return m_Layout;
   }

   /**
    * Opens file in a new tab and selects it: an empty text with createNew, else the file's text.
    * A file that is open already only gets its tab selected.
    */
   public void loadFile(boolean createNew, File file) throws Exception
   {
      String path = file.getCanonicalPath();
      for (Tab t : m_Tabs)
      {
         if (t.m_Path.equals(path))
         {
            select(t);
            rebuildTabs();
            return;
         }
      }
      Tab tab = new Tab(file, UWKit.m_Factory.createSourceCodeEditor(createNew, file));
      tab.m_Editor.setEditable(!m_Locked);
      tab.m_Editor.addChangeListener(trigger ->
      {
         if (!tab.m_Modified)
         {
            tab.m_Modified = true;
            rebuildTabs();
         }
         retrigCompile();
      });
      m_Tabs.add(tab);
      select(tab);
      rebuildTabs();
   }

   /**
    * Makes the 3-D view fit the program loaded next, and with now also the one shown.
    */
   public void scheduleZoomOut(boolean now)
   {
      m_Main.m_ToolpathDisplayPanel.scheduleZoomOut(now);
   }

   /**
    * Compiles the main program again shortly; any thread may ask.
    */
   public void retrigCompile()
   {
      m_CompileTimer.restart();
   }

   /**
    * Marks the line of pos as the error line in the tab of its file.
    */
   public void setError(FilePos pos)
   {
      Tab tab = tabOf(pos);
      if (tab != null)
         tab.m_Editor.setErrorLine(pos.getLineNo());
   }

   /**
    * Marks the line being executed, pos (null for none), in the tab of its file.
    */
   public void setCurrentMachCode(FilePos pos)
   {
      if (pos == m_CurrentPos)
         return;
      m_CurrentPos = pos;
      if (m_CurrentPosTab != null)
         m_CurrentPosTab.m_Editor.setCurrentLine(0);
      m_CurrentPosTab = tabOf(pos);
      if (m_CurrentPosTab != null)
         m_CurrentPosTab.m_Editor.setCurrentLine(pos.getLineNo());
   }

   /**
    * Locks editing while the machine runs, holds or stops a run.
    */
   public void setEnabled(MachiningState state)
   {
      boolean locked = MachiningState.isRunState(state) || MachiningState.isHoldState(state)
            || state == MachiningState.STOPPING;
      if (locked == m_Locked)
         return;
      m_Locked = locked;
      for (Tab t : m_Tabs)
         t.m_Editor.setEditable(!locked);
      enableButtons();
   }

   /**
    * Enables the buttons and menu items that can act now.
    */
   public void enableButtons()
   {
      boolean open = m_Current != null, edit = open && !m_Locked;
      m_NewButton.setEnabled(!m_Locked);
      m_OpenButton.setEnabled(!m_Locked);
      m_SaveButton.setEnabled(open && m_Current.m_Modified);
      m_CloseButton.setEnabled(edit);
      m_Main.m_NewMenuItem.setEnabled(!m_Locked);
      m_Main.m_OpenMenuItem.setEnabled(!m_Locked);
      m_Main.m_SaveMenuItem.setEnabled(open && m_Current.m_Modified);
      m_Main.m_CloseMenuItem.setEnabled(edit);
      m_Main.m_UndoMenuItem.setEnabled(edit);
      m_Main.m_RedoMenuItem.setEnabled(edit);
      m_Main.m_CutMenuItem.setEnabled(edit);
      m_Main.m_CopyMenuItem.setEnabled(open);
      m_Main.m_PasteMenuItem.setEnabled(edit);
   }

   /**
    * Gives the program's files as the editor has them, unsaved changes included.
    */
   public FileReader.FileAccessor getFileAccessorForMainFile()
   {
      return BackgroundCompiler.newFileAccessor(m_Current.m_File, buffers(), new LinkedList<>());
   }

   /**
    * The file of the selected tab, or null when no file is open.
    */
   public File getMainProgramFile()
   {
      return m_Current != null ? m_Current.m_File : null;
   }

   /**
    * Asks about the unsaved changes of every tab, then closes them all and runs onAllClosed; a
    * Cancel stops there with every tab left open, and onAllClosed does not run.
    */
   public void closeAllSourceCodeEditors(Runnable onAllClosed)
   {
      closeAllFrom(0, onAllClosed);
   }

   private void closeAllFrom(int i, Runnable onAllClosed)
   {
      if (i < m_Tabs.size())
      {
         offerSave(m_Tabs.get(i), () -> closeAllFrom(i + 1, onAllClosed));
         return;
      }
      while (!m_Tabs.isEmpty())
         remove(m_Tabs.get(0));
      onAllClosed.run();
   }

   private void newFile()
   {
      UWKit.showFileDialog(folder(), true, path ->
      {
         if (path != null)
            open(true, new File(path));
      });
   }

   private void openFile()
   {
      UWKit.showFileDialog(folder(), false, path ->
      {
         if (path != null)
         {
            scheduleZoomOut(false);
            open(false, new File(path));
         }
      });
   }

   private void open(boolean createNew, File file)
   {
      try
      {
         loadFile(createNew, file);
      }
      catch (Exception ex)
      {
         Main.m_MainWindow.setButtonErrorAndBeep("Cannot open '" + file + "': " + ex.getMessage());
      }
   }

   private void saveFile()
   {
      save(m_Current);
   }

   private void closeFile()
   {
      close(m_Current, () -> {});
   }

   /**
    * Writes the tab's text to its file; returns false, with the error shown, when that fails.
    */
   private boolean save(Tab tab)
   {
      try
      {
         tab.m_Editor.save(tab.m_File);
         tab.m_Modified = false;
         rebuildTabs();
         return true;
      }
      catch (IOException ex)
      {
         Main.m_MainWindow.setButtonErrorAndBeep("Cannot save '" + tab.m_File + "': " + ex.getMessage());
         return false;
      }
   }

   /**
    * Closes the tab, first offering to save unsaved changes, then runs then.
    */
   private void close(Tab tab, Runnable then)
   {
      offerSave(tab, () ->
      {
         remove(tab);
         then.run();
      });
   }

   /**
    * Offers to save the tab's unsaved changes, then runs then; Cancel, or a save that fails,
    * stops there.
    */
   private void offerSave(Tab tab, Runnable then)
   {
      if (!tab.m_Modified)
      {
         then.run();
         return;
      }
      select(tab);
      rebuildTabs();
      UWKit.showConfirmDialog("Unsaved Changes",
            "!<b>" + tab.m_File.getName() + "</b> " + m_Main.m_Dictionary.lookup("has unsaved changes.")
                  + "<br><br>" + m_Main.m_Dictionary.lookup("Save them before closing?"),
            "Save", "Don't Save", "Cancel", option ->
            {
               if (option == DialogCallback.DialogOptions.CANCEL
                     || option == DialogCallback.DialogOptions.YES && !save(tab))
                  return;
               then.run();
            });
   }

   private void remove(Tab tab)
   {
      int i = m_Tabs.indexOf(tab);
      m_Tabs.remove(i);
      if (tab == m_CurrentPosTab)
         m_CurrentPosTab = null;
      if (tab == m_Current)
         select(m_Tabs.isEmpty() ? null : m_Tabs.get(Math.max(0, i - 1)));
      rebuildTabs();
   }

   /**
    * Shows the tab's editor and makes its file the main program.
    */
   private void select(Tab tab)
   {
      if (tab == m_Current)
         return;
      if (m_Current != null)
         m_EditorArea.remove(m_Current.m_Editor);
      m_Current = tab;
      if (tab != null)
         m_EditorArea.add(tab.m_Editor, "grow,push");
      retrigCompile();
      m_EditorArea.relayout();
      enableButtons();
   }

   /**
    * Makes the row of tab buttons anew, one per tab, with a '*' on the names of modified files.
    */
   private void rebuildTabs()
   {
      for (Widget b : m_TabButtons)
         m_TabRow.remove(b);
      m_TabButtons.clear();
      SimpleVariable<Tab> selected = new SimpleVariable<>(m_Current);
      for (Tab t : m_Tabs)
      {
         Widget b = UWKit.newToggleButton(selected, "!" + (t.m_Modified ? "*" : "") + t.m_File.getName(), t);
         m_TabRow.add(b);
         m_TabButtons.add(b);
      }
      selected.addObserver(o -> select(selected.getValue()));
      m_TabRow.relayout();
      enableButtons();
   }

   /**
    * The folder of the selected file, else OblaDex's home folder.
    */
   private String folder()
   {
      return m_Current != null ? m_Current.m_File.getAbsoluteFile().getParent() : Main.m_HomeDir;
   }

   /**
    * The tab of the file pos is in, or null. A relative name is taken relative to the main
    * program's folder.
    */
   private Tab tabOf(FilePos pos)
   {
      if (pos == null || m_Current == null)
         return null;
      try
      {
         File f = new File(pos.getFileName());
         if (!f.isAbsolute())
            f = new File(m_Current.m_File.getAbsoluteFile().getParentFile(), pos.getFileName());
         String path = f.getCanonicalPath();
         for (Tab t : m_Tabs)
         {
            if (t.m_Path.equals(path))
               return t;
         }
      }
      catch (IOException ex)
      {
         ex.printStackTrace();
      }
      return null;
   }

   /**
    * The texts of all tabs by canonical path.
    */
   private LinkedHashMap<String, byte[]> buffers()
   {
      LinkedHashMap<String, byte[]> files = new LinkedHashMap<>();
      for (Tab t : m_Tabs)
         files.put(t.m_Path, t.m_Editor.getText().getBytes(StandardCharsets.ISO_8859_1));
      return files;
   }

   /**
    * Compiles the main program. The result is loaded into the controller while it is stopped
    * and runs no macro; a compile error is shown in the status bar and marked in the editor, and
    * then, as with no file open, no program stays loaded.
    */
   private void compile()
   {
      if (m_Current == null)
      {
         load(null);
         return;
      }
      m_Main.m_Compiler.compile(m_Current.m_File, buffers(), new BackgroundCompiler.CompileCompleted()
      {
         public void compileError(List<File> fullList, Parser.ParseException ex)
         {
            String msg = ex.getError() + " in file '" + ex.getFilePos().getFileName() + "' on line "
                  + ex.getFilePos().getLineNo();
            UWKit.scheduleInEDT(() ->
            {
               Main.m_MainWindow.setParseErrorText(msg);
               setError(ex.getFilePos());
            });
            load(null);
         }

         public void compileCompleted(List<File> fullList, Machcode progCode)
         {
            UWKit.scheduleInEDT(() ->
            {
               Main.m_MainWindow.setParseErrorText(null);
               for (Tab t : m_Tabs)
                  t.m_Editor.setErrorLine(0);
            });
            load(progCode);
         }
      });
   }

   /**
    * Loads progCode (null for none) into the controller while it is stopped and runs no macro.
    */
   private void load(Machcode progCode)
   {
      MachController mc = m_Main.m_MachController;
      if (mc.getMachiningState() == MachiningState.STOPPED && !mc.isMacro())
         mc.load(progCode, false);
   }
}
