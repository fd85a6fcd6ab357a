package obladex;

import com.obladex.uwk.SimpleVariable;
import com.obladex.uwk.UWKit;
import com.obladex.uwk.widgets.Layout;
import com.obladex.uwk.widgets.TextField;

import javax.swing.JTextField;

import motorcontrol.MachController;
import motorcontrol.MachiningState;

/**
 * The status bar: one message line, the state of the machine, and the command line where a typed
 * G-code line is run. Messages come from button errors, operator messages of the program (M0
 * style), the macro running and the compiler; the line shows the one set last that is not
 * cleared. Setters may be called from any thread; update() shows their texts.
 */
public class StatusPanel implements MachController.StatusDisplay
{
   private static final int BUTTON_ERROR = 0;
   private static final int OPERATOR     = 1;
   private static final int MACRO        = 2;
   private static final int PARSE_ERROR  = 3;

   public TextField m_TextField;

   private final Main                   m_Main;
   private final SimpleVariable<String> m_Message = new SimpleVariable<>("");
   private final SimpleVariable<String> m_State   = new SimpleVariable<>("");
   private final String[]               m_Texts   = new String[4];
   private final long[]                 m_SetAt   = new long[4];
   private long                         m_SetCount;
   private Layout                       m_Layout;
   private MachController               m_MachController;

   public StatusPanel(Main main)
   {
      m_Main = main;
   }

   /**
    * Connects the panel to the controller whose state it shows.
    */
   public void init(MachController machController, ToolpathDisplayPanel toolpathDisplayPanel)
   {
      m_MachController = machController;
   }

   /**
    * The panel; built on the first call, as the widget factory only exists by then.
    */
   public Layout getLayout()
   {
      if (m_Layout == null)
      {
         // Enter in the command line runs the line; the field then shows the empty value again.
         SimpleVariable<String> command = new SimpleVariable<String>("")
         {
            @Override
            public void setValue(Object line)
            {
               runCommandLine(line.toString().trim());
            }
         };

         m_Layout = UWKit.newLayout("fillx,insets 0,gap 2");
         m_Layout.add(UWKit.newLabel(m_Message), "growx,wrap");
         m_Layout.add(UWKit.newLabel(m_State), "growx,split 3");
         m_Layout.add(UWKit.newLabel("MDI:"), "gapleft push");
         m_Layout.add(m_TextField = UWKit.newTextField(command, 16, 24), "w 200:300:");
      }
      return m_Layout;
   }

   /**
    * Shows an error or a notice about a user action; the caller beeps if it should.
    */
   public void setButtonError(String text)
   {
      setText(BUTTON_ERROR, text);
   }

   /**
    * Shows the compile error of the edited program; null or "" when it compiles.
    */
   public void setParseErrorText(String text)
   {
      setText(PARSE_ERROR, text);
   }

   /**
    * Shows a message of the running program for the operator; null clears it.
    */
   @Override
   public void setOperatorMessage(String text)
   {
      setText(OPERATOR, text);
   }

   /**
    * Shows what the macro (a G-code file or line run on top of the program) does.
    */
   @Override
   public void setMacroMessage(String text)
   {
      setText(MACRO, text);
   }

   private synchronized void setText(int kind, String text)
   {
      m_Texts[kind] = text;
      m_SetAt[kind] = ++m_SetCount;
   }

   /**
    * Shows the latest message and the state of the machine; called on the GUI thread on every
    * tick.
    */
   public void update()
   {
      String message = "";
      synchronized (this)
      {
         long latest = 0;
         for (int i = 0; i < m_Texts.length; i++)
         {
            if (m_Texts[i] != null && !m_Texts[i].isEmpty() && m_SetAt[i] > latest)
            {
               latest  = m_SetAt[i];
               message = m_Texts[i];
            }
         }
      }
      m_Message.setValue(m_Main.m_Dictionary.lookup(message));

      String state = m_MachController.getConnectionState() + "  " + m_MachController.getMachiningState() + "  "
            + m_MachController.getElapseRunTimeString();
      String motor = m_MachController.getMotorUnderTest();
      if (motor != null && m_MachController.getMachiningState() == MachiningState.TEST_START)
         state += "  test of motor " + motor;
      m_State.setValue(state);
   }

   /**
    * Moves the keyboard focus to the command line when it is shown, so typing goes there.
    */
   public void activateCommandLineEntry()
   {
      JTextField field = (JTextField) m_TextField;
      if (field.isShowing())
      {
         field.setFocusable(true);
         field.requestFocusInWindow();
      }
   }

   /**
    * Runs one typed G-code line on the machine, when it is connected.
    */
   private void runCommandLine(String line)
   {
      if (line.isEmpty() || !m_Main.checkConnected())
         return;
      Main.m_MainWindow.execute(line, null);
   }
}
