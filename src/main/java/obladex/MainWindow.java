/*
 * Builds the machine-control window and keeps it in step with the machine state: DRO position
 * rows, a jog panel, user function buttons, spindle and feed override panels, switchable views and
 * the run, hold and stop controls. Most panels are first requested from m_Main.m_PluginMethods and
 * are built here only when that returns null. Widgets are bound to MachState variables through
 * UWKit, so parameter changes redraw them and typed values go back as parameters or work offsets.
 * Two listeners registered with Main refresh the DROs and the status, progress and buttons on each
 * state change. Macros are compiled in the background, then pushed on top of the current program
 * and started.
 */
package obladex;

import com.obladex.gcode.MachParam;
import com.obladex.motorcontroller.MotorController;
import com.obladex.plugin.ConnectionState;
import com.obladex.plugin.Plugin;
import com.obladex.uwk.DialogCallback;
import com.obladex.uwk.ErrorHandler;
import com.obladex.uwk.InvalidValueException;
import com.obladex.uwk.Multiplexer;
import com.obladex.uwk.NumericVariable;
import com.obladex.uwk.Observable;
import com.obladex.uwk.Observer;
import com.obladex.uwk.SimpleVariable;
import com.obladex.uwk.UWKit;
import com.obladex.uwk.Validator;
import com.obladex.uwk.Variable;
import com.obladex.uwk.VariableObserver;
import com.obladex.uwk.widgets.ActionListener;
import com.obladex.uwk.widgets.Button;
import com.obladex.uwk.widgets.Canvas;
import com.obladex.uwk.widgets.CardLayout;
import com.obladex.uwk.widgets.ChangeListener;
import com.obladex.uwk.widgets.FileDialogCallback;
import com.obladex.uwk.widgets.Layout;
import com.obladex.uwk.widgets.TextField;
import com.obladex.uwk.widgets.ToggleButton;
import com.obladex.uwk.widgets.Widget;

import obladex.gcode.FilePos;
import obladex.gcode.Interpreter;
import obladex.gcode.MachState;
import obladex.gcode.Machcode;
import obladex.gcode.ParameterValidators;
import obladex.gcode.Parser;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JTextField;

import motorcontrol.MachController;
import motorcontrol.MachiningState;

public class MainWindow
{
   // Accessed externally
   public OnscreenKeyboard    m_OnscreenKeyboard;
   /**
    * Assigned only in newJogPanel, so they stay null when a plugin supplies its own jog panel.
    */
   public Button              m_JogButtonXPlus,  m_JogButtonYPlus,  m_JogButtonZPlus,  m_JogButtonAPlus;
   public Button              m_JogButtonXMinus, m_JogButtonYMinus, m_JogButtonZMinus, m_JogButtonAMinus;
   /**
    * The DRO row for axis index 3, kept when newDROPanels builds the rows; null if a plugin
    * supplies the DRO panel.
    */
   Layout                     m_DroPanel_A;
   private volatile Main      m_Main;
   private volatile Layout    m_Layout;
   private volatile int       m_PrevChangeCount;
   private volatile Canvas    m_HistoPanel;
   /**
    * One ZERO button per DRO row, appended in row order by newDROPanels.
    */
   private volatile LinkedList<Widget> m_ZeroButtons = new LinkedList<>();
   /**
    * Holds SIMU, MACH or null; its observer in the constructor turns each value into a connection
    * request.
    */
   private volatile SimpleVariable     m_SimuONVariable;
   /**
    * SIMU and MACH are compared by reference in that observer, so only these two instances select
    * a mode.
    */
   private final Object       SIMU = new Object();
   private final Object       MACH = new Object();
   private volatile Button    m_QuitButton;
   private volatile Button    m_SaveButton;
   private volatile ToggleButton m_SimuButton;
   private volatile ToggleButton m_MachButton;
   private volatile ToggleButton m_CoolantButton;
   private volatile ToggleButton m_RunButton;
   private volatile ToggleButton m_StopButton;
   private volatile ToggleButton m_HoldButton;
   private volatile ToggleButton m_ReverseButton;
   private volatile ToggleButton m_FeedOverrideButton;
   private volatile ToggleButton m_SpindleOverrideButton;
   private volatile ToggleButton m_SpindleButton;
   private volatile ToggleButton m_StepButton;
   private volatile Button[]     m_FuncButton;

   /**
    * These per-row arrays are all sized to six in newDROPanels, one slot per DRO row.
    */
   private volatile boolean[]    m_MotorPosChanged;
   private volatile double[]     m_OldMotorPos;
   private volatile Button[]     m_HomeButtons;
   private volatile MotorController.MotorState[]     m_HomeButtonStates;
   private volatile NumericVariable[]  m_DROvariables;
   private volatile Layout[]     m_DroPanels;
   /**
    * True only while the position listener writes a DRO variable, so the validator and the
    * typed-value observer treat that write as a display refresh and not as operator input.
    */
   private volatile boolean      m_DRObeingUpdated = false;
   private volatile Widget[]     m_DRO;
   private volatile NumericVariable m_SpindleSpeed;
   private volatile NumericVariable m_SpindleOverrideON;
   private volatile NumericVariable m_SpindleSpeedOverride;
   private volatile Variable        m_FeedOverrideON;
   private volatile NumericVariable m_FeedOverride;
   private volatile NumericVariable m_FeedRate;

   /**
    * Hold the strings passed to setGlInfo as observable variables, so any widget bound to them
    * redraws when they are set.
    */
   SimpleVariable m_GlVendor   = new SimpleVariable("");
   SimpleVariable m_GlRenderer = new SimpleVariable("");
   SimpleVariable m_GlVersion  = new SimpleVariable("");

   /**
    * Set by runMacro once the macro's cycle has started, and cleared by the state listener when
    * the machine leaves the run states.
    */
   private volatile boolean      m_MacroRunning;
   private volatile SimpleVariable     m_A_axisDroLetter = new SimpleVariable("");
   
   Map<Button,Integer> m_HomeButtonState;
   /**
    * Compared in doSaveAll with parameter 15298; it starts at 0, so the first save after start-up
    * takes the changed-size branch unless that parameter is also 0.
    */
   int   m_Old_UI_SIZE;

   //--------------------------------------------------------------------------
   // Set the GL info
   //--------------------------------------------------------------------------

   public void setGlInfo(String vendor, String renderer, String version)
   {
      // Each setValue notifies the observers of that variable, so bound labels update at once.
      m_GlVendor.setValue(vendor);
      m_GlRenderer.setValue(renderer);
      m_GlVersion.setValue(version);
   }

   //--------------------------------------------------------------------------
   // Handle "Machine Not Connected" error
   //--------------------------------------------------------------------------

   public void setButtonErrorMotorControllerNotConnected()
   {
      // Shares the status-bar path of setButtonErrorAndBeep, so the message also beeps.
      setButtonErrorAndBeep("Motor controller not connected");
   }

   //--------------------------------------------------------------------------
   // Set parsing error message
   //--------------------------------------------------------------------------

   public void setParseErrorText(String s)
   {
      m_Main.m_StatusPanel.setParseErrorText(s);
   }

   //--------------------------------------------------------------------------
   // Set status bar error message
   //--------------------------------------------------------------------------

   public void setButtonErrorAndBeep(String s)
   {
      // Common error sink: the UWKit error handler, ButtonAction, compile errors and refused macro
      // starts all report through here.
      m_Main.m_StatusPanel.setButtonError(s);
      UWKit.beep();
   }

   //--------------------------------------------------------------------------
   // Set status bar error message
   //--------------------------------------------------------------------------

   public void setButtonErrorNoBeep(String s)
   {
      // Same status-bar slot as setButtonErrorAndBeep but silent; doSaveAll uses it for its
      // success message.
      m_Main.m_StatusPanel.setButtonError(s);
   }

   //--------------------------------------------------------------------------
   // Set status bar info messgae
   //--------------------------------------------------------------------------

   public void setOperatorMessage(String s)
   {
      m_Main.m_StatusPanel.setOperatorMessage(s);
   }

   //--------------------------------------------------------------------------
   // Turn off Simu and Mach buttons
   //--------------------------------------------------------------------------

   public void turnSimuAndMachOff()
   {
      // Setting null deselects both the SIMU and MACH toggles and fires their observer, which
      // switches the spindle parameter off and requests SHUTDOWN.
      m_SimuONVariable.setValue(null);
   }

   //--------------------------------------------------------------------------
   // Save the controller state to a file
   //--------------------------------------------------------------------------

   public void saveState() throws Exception
   {
      // Shortcuts are stored into the machine state first, so they are included when that state is
      // written to Main.m_ConfigFile; exceptions from either step reach the caller, which in
      // doSaveAll reports them.
      Main.m_ShortCutManager.storeShortcuts(m_Main.m_MachController.m_MachState);
      m_Main.m_MachController.saveState(Main.m_ConfigFile);
   }

   //--------------------------------------------------------------------------
   // Change DRO(s) background color
   //--------------------------------------------------------------------------

   private void updateDRObackgroundColor(boolean error)
   {
      // On desktop each DRO widget is cast to a Swing JTextField to recolour it; on Android
      // nothing is changed.
      if (!Main.isAndroid())
      {
         for (int i=0; i<m_DRO.length; i++)
         {
            JTextField f = (JTextField)m_DRO[i];

            if (error) f.setBackground(Color.RED);
            else       f.setBackground(Color.WHITE);
         }
      }
   }

   
   //--------------------------------------------------------------------------
   // Zero an axis. axis == -1 means zero all axes.
   //--------------------------------------------------------------------------

   public void tryToZeroAxis(int axis)
   {
      // Checks run in order and the first failure reports and returns: connection, HOLD or STOP
      // state, X/A pairing, then whether the axis is enabled; -1 skips the enabled check and
      // zeroes each enabled axis after syncing positions.
      try
      {
         // checkConnected returning false ends the call here, before the machining state is read.
         if (!m_Main.checkConnected()) return;
         MachiningState s = m_Main.m_MachController.m_MachState.getMachiningState();

         // Only PAUSED and STOPPED pass; every run or loading state is refused with a beep.
         if (s != MachiningState.PAUSED &&
             s != MachiningState.STOPPED)
         {
            setButtonErrorAndBeep("ZERO available only when the system is in HOLD or STOP state");
            return;
         }

         // Cannot zero A-axis if paired with X-axis

         if (axis == 3 && m_Main.m_MachController.isPairXA())
         {
            setButtonErrorAndBeep("ZERO A-axis not available because X and A are paired");
            return;
         }

         // Makes no sense to zero an axis that does not exist

         if (axis >= 0 &&
             !m_Main.m_MachController.m_MachState.isAxisEnabled(axis))
         {
            setButtonErrorAndBeep("This axis is not configured for use");
            return;
         }

         // Sync machine state with motor positions

         m_Main.m_MachController.syncMachStateWithMotorPositions();

         // Set the work coodinates same as local

         if (axis >= 0) m_Main.m_MachController.getMachState().setWorkOffsetFromLocal(axis, 0.0);
         else
         if (axis == -1)
         {
            // Zeroing all axes skips disabled ones; for example with X, Y and Z enabled, -1 sets
            // three work offsets, while any other negative value passes the checks and changes
            // nothing.
            for (int a=0; a<MachState.NUM_AXES; a++)
            {
               if (m_Main.m_MachController.m_MachState.isAxisEnabled(a))
                  m_Main.m_MachController.getMachState().setWorkOffsetFromLocal(a, 0.0);
            }
         }
      }
      catch (Exception ex)
      {
         // Failures are only printed here, not shown in the status bar.
         ex.printStackTrace();
      }
   }

   //--------------------------------------------------------------------------
   // Create DRO panels
   //
   // m_DroPanels[a] => DRO panel for axis 'a'
   //--------------------------------------------------------------------------

   private Layout newDROPanels(boolean minimalUi)
   {
      // droAxis maps a DRO row to its axis index; it is the identity, so row i always shows axis i
      // and arrays indexed by row or by axis agree.
      int[] droAxis = new int[]{0,1,2,3,4,5};
      
      m_OldMotorPos         = new double[droAxis.length];
      m_MotorPosChanged     = new boolean[droAxis.length];
      m_DROvariables        = new NumericVariable[droAxis.length];
      m_HomeButtons         = new Button[droAxis.length];
      m_HomeButtonStates    = new MotorController.MotorState[droAxis.length];
      m_DRO                 = new TextField[droAxis.length];
      m_DroPanels           = new Layout[m_DRO.length];

      // Create the widgets

      for (int i = 0; i < m_DROvariables.length; i++)
      {
         // Each row is a horizontal flow of HOME button, axis letter, value field and ZERO button,
         // with no insets or gaps.
         final Layout p = UWKit.newLayout(true, "flowx,insets 0,gap  0!");
   
         m_DroPanels[i] = p;
                  
         // Row 3 is the A axis row, kept in m_DroPanel_A for use outside this method.
         if (i == 3)
            m_DroPanel_A = p;
            
         final Button   b = UWKit.newButton("push","HOME");
         final int      a = droAxis[i];
   
         // Indexed by axis, not by row; the two agree only because droAxis is the identity.
         m_HomeButtons[a] = b;
         
         // HOME goes through ButtonAction, so an exception thrown while homing appears in the
         // status bar instead of escaping the listener.
         b.addActionListener(new ButtonAction()
         {
            public void onActionDo() { doHomeAction(b, a); }
         });
         
         final Button zb = UWKit.newButton("push","ZERO");

         m_ZeroButtons.add(zb);
         
         // ZERO delegates all checks to tryToZeroAxis, which reports its own refusals.
         zb.addActionListener
         (
            new ActionListener()
            {
               public void onAction()
               {
                  tryToZeroAxis(a);
               }
            }
         );
   
         // The compact UI uses 32 wide and 7 columns for the value field and 36 for the letter
         // cell; the normal UI uses 40, 8 and 40.
         int dro_width = Main.compactUI()?32:40;
         int dro_cols  = Main.compactUI()?7:8;
         int a_width   = Main.compactUI()?36:40;
   
         // The letter field is bound to a fixed variable and made read-only, so it only labels the
         // row.
         TextField letterDro = UWKit.newTextField
                                 (new SimpleVariable(Interpreter.getAxisLetter(a)), dro_width, 1);
                                       
         letterDro.setEditable(false);
   
         // Every DRO variable starts at 0 until the position listener writes a real value.
         m_DROvariables[i] = new NumericVariable(0);

         // ai is a final copy of the loop index so the inner Validator, Format and observers can
         // capture it.
         final int ai = i;

         // The validator refuses operator input by throwing InvalidValueException, which UWKit
         // routes to the error handler set in the constructor and so to the status bar.
         m_DROvariables[i].setValidator
         (
            new Validator()
            {
               // The first validate call is always accepted, so the initial value set during
               // construction is never refused.
               boolean firstTime = true;
               public void validate(Object newVal)
               {
                  // If this is the first time we are called then do nothing
                  if (firstTime)
                  {
                     firstTime = false;
                     return;
                  }
   
                  // A write from the position listener is always let through; operator input while
                  // disconnected is refused.
                  if (!m_DRObeingUpdated && !m_Main.m_MachController.isConnected())
                     throw new InvalidValueException("Motor controller not connected");

                  MachiningState s = m_Main.m_MachController.m_MachState.getMachiningState();
                  
                  // Example: typing into the X DRO while a program runs throws "DROs can only be
                  // set..." and the value is not stored.
                  if (!m_DRObeingUpdated && (s != MachiningState.PAUSED && s != MachiningState.STOPPED))
                  {
                     throw new InvalidValueException("DROs can only be set when the  system is in HOLD or STOP state");
                  }
               }
            }
         );
   
         // The Format turns the DRO number into text and back; its instance initializer registers
         // observers when the Format is created, one per row.
         Format fmt =
            new Format()
            {
               // Rebuilt from the DRO format variable each time that variable changes.
               DecimalFormat m_DroFormatter = null;
   
               { 
                  m_Main.m_MachController.m_MachState.getDroFormatVariable().addObserver
                  (
                     new Observer()
                     {
                        public void valueChanged(Observable o)
                        {
                           // The pattern is read from the format variable's value as a string, so
                           // a new pattern takes effect on the next redraw.
                           m_DroFormatter = 
                              new DecimalFormat(((SimpleVariable)o).getValue().toString());
                           // HALF_UP rounds ties away from zero: with pattern "0" a value of 2.5
                           // shows 3, where DecimalFormat's default HALF_EVEN would show 2.
                           m_DroFormatter.setRoundingMode(RoundingMode.HALF_UP);
                           // Redraws this row at once with the new pattern.
                           m_DROvariables[ai].fireChangeEvent();
                        }
                     }
                  );
                  
                  // Refresh the DRO when the axis flags change
                  
                  final Variable axisEnabled = m_Main.m_MachController.m_MachState.getVariable
                                    (MachParam.MOTOR_MACH_ENABLED_OFFSET, ai);
                  
                  // Enabling or disabling the axis redraws the row, so it goes blank or shows its
                  // value without waiting for a position change.
                  axisEnabled.addObserver
                  (
                     new Observer()
                     {
                        public void valueChanged(Observable o)
                        {
                           m_DROvariables[ai].fireChangeEvent();
                        }
                     }
                  );
               }
               
               // Chooses the text in order: blank for a disabled axis, a dashed pattern while
               // disconnected, otherwise the current formatter's output.
               public StringBuffer format(Object val, StringBuffer sb,FieldPosition pos)
               {
                  // If Axis is not enabled return an empty string. That makes the
                  // DRO go blank.

                  if (!m_Main.m_MachController.getMachState().isAxisEnabled(ai))
                     return new StringBuffer();
   
                  // If not connected dash out the DRO
   
                  if (!m_Main.m_MachController.isConnected())
                  {
                     // The string we are looking for is something like
                     // 00-000.0000
   
                     String fmt = m_Main.m_MachController.getMachState().getParamString(15300).replace("0", "-");
                     // Every '0' in parameter 15300 becomes '-', so the dashes keep the width and
                     // layout of that pattern.
                     return new StringBuffer(fmt);
                  }
   
                  return m_DroFormatter.format(val, sb, pos);
               }
   
               // Typed text is parsed with the same pattern used for display, so the field accepts
               // what it shows.
               public Object parseObject(String src, ParsePosition pos)
               {
                  return m_DroFormatter.parseObject(src, pos);
               }
            };
   
         NumericVariable var = m_DROvariables[i];

         // The field is bound to the row's NumericVariable through fmt, so a typed value passes
         // the validator above before reaching the observers.
         TextField dro = UWKit.newTextField
                              (
                                 var,
                                 dro_width,
                                 dro_cols,
                                 fmt,
                                 null
                              );

         // Stored by row; updateDRObackgroundColor walks this array.
         m_DRO[i] = dro;

         // Fixed order within the row: HOME, letter, value, ZERO; the letter cell has a fixed
         // width from a_width.
         p.add(b,        "gap 0,growy");
         p.add(letterDro,"gap 0,width "+a_width+"!");
         p.add(dro,      "gap 0");
         p.add(zb,       "gap 0,growy");
         
         // This observer turns operator input into a work offset, so that the local position of
         // the axis becomes the typed value.
         m_DROvariables[i].addObserver
         (
            new VariableObserver()
            {
               // The first notification that is not a listener write is ignored, matching the
               // validator's first-call rule.
               boolean firstTime = true;

               public void valueChanged(Variable v)
               {
                  // Writes from the position listener leave the offsets alone; otherwise each
                  // refresh would reset the offset it was showing.
                  if (!m_DRObeingUpdated)
                  {
                     if (!firstTime)
                     {
                        // Positions are synced first, so the offset is set from where the motors
                        // are now.
                        m_Main.m_MachController.syncMachStateWithMotorPositions();
                        // The value is typed in the DRO's unit.
                        double unit = a < 3 ? m_Main.m_MachController.getMachState().getParamDouble(MachParam.UNIT_SIZE) : 1;
                        // Example: with UNIT_SIZE 25.4, typing 2 in the X DRO sets the offset so X
                        // reads 50.8 locally; for rows 3 to 5 the typed value is used as it
                        // stands.
                        m_Main.m_MachController.getMachState().setWorkOffsetFromLocal(a, ((Number)v.getValue()).doubleValue() * unit);
                     }

                     // Cleared only outside listener writes, so those writes never use up the
                     // skip.
                     firstTime = false;
                  }
               }
            }
         );
      }

      // Select the proper DRO layout XYZ/ABC

      CardLayout cards = UWKit.newCardLayout();

      // DroPanel is a vertical stack of the 3 X/Y/Z DROs

      Layout dropanel = UWKit.newTitledLayout
                                    ("Position Display", "flowy,fillx,gap 0,hidemode 3");

      // The cards hold two stacks of three rows; only the selected one is visible.
      dropanel.add(cards);

      Layout xyz_panel = UWKit.newLayout("flowy");
      Layout abc_panel = UWKit.newLayout("flowy");

      // Card names "XYZ" and "ABC" must match the names passed to selectCard in the observer
      // below.
      cards.addCard("XYZ", xyz_panel);
      cards.addCard("ABC", abc_panel);
      
      // Parameter JOG_KEYS_MODE selects the DRO card: 1 shows X/Y/Z and any other value shows A/B/C. The
      // jog panel's centre toggle writes 1 or 2 into it.
      Variable dro_xyz_flag = m_Main.m_MachController.getMachState().getVariable(MachParam.JOG_KEYS_MODE);

      dro_xyz_flag.addObserver
      (
         new Observer()
         {
            public void valueChanged(Observable o)
            {
               if (m_Main.m_MachController.getMachState().getParamInt(MachParam.JOG_KEYS_MODE) == MachParam.JogKeysModeXYZ)
               {
                  cards.selectCard("XYZ");
               }
               else cards.selectCard("ABC");
            }
         }
      );

      // Rows 0 to 2 go on the XYZ card and rows 3 to 5 on the ABC card.
      xyz_panel.add(m_DroPanels[0]);
      xyz_panel.add(m_DroPanels[1]);
      xyz_panel.add(m_DroPanels[2]);

      abc_panel.add(m_DroPanels[3]);
      abc_panel.add(m_DroPanels[4]);
      abc_panel.add(m_DroPanels[5]);

      // Create the set of buttons associated with user defined actions.

      Layout p = UWKit.newLayout("fill,insets 0,gap 0!");
      
      // The user buttons sit below the cards and take the remaining space.
      dropanel.add(p, "push, grow,center");
      // Five buttons, made by UserButtons.createButton with indices 0 to 4.
      for (int b=0; b<5; b++)
         p.add(UserButtons.createButton(b));

      // When the state changes update all the DROs too

      final Object UPDATE_ALL = new Object();

      // This listener copies motor positions, converted to local coordinates, into the DRO
      // variables. While the controller is disconnected it only notes that, so the next
      // connection refreshes every DRO.
      ChangeListener trig =
         new ChangeListener()
         {
            // Per-listener memory between calls: whether the last call saw a connection, and the
            // last local positions that triggered an update.
            boolean  m_Prev_connected;
            double[] m_Prev_lpos;

            public void stateChanged(Object o)
            {
               // While disconnected nothing is written, so the DROs keep the dashes drawn by the
               // Format.
               boolean connected = m_Main.m_MachController.isConnected();

               if (!connected)
               {
                  m_Prev_connected = false;
                  return;
               }

               // Arrays are sized by the controller's motor count, which can be smaller than the
               // six DRO rows.
               int     motorCount = m_Main.m_MachController.getNumberOfMotors();
               double  lpos[]     = new double[motorCount];

               // Allocated once, on the first connected call, and starts as all zeros.
               if (m_Prev_lpos == null)
                  m_Prev_lpos = new double[motorCount];

               // Motor positions are converted to axis positions and then to local coordinates,
               // the same frame setWorkOffsetFromLocal uses.
               double[] ax = m_Main.m_MachController.axisPositionFromMotorPosition
                          (m_Main.m_MachController.getMotorPosition());

               lpos = m_Main.m_MachController.getMachState().axisToLocal(ax);

               boolean update = false;
               // True on the first connected call after each disconnection, since disconnected
               // calls reset m_Prev_connected.
               boolean reconnected = connected != m_Prev_connected;

               // m_Prev_connected starts false and is reset while disconnected, so the first
               // connected call after each connection always refreshes every DRO.
               if (reconnected)
               {
                  m_Prev_connected = connected;
                  update           = true;
                  // Connecting resets the positions, so the program is compiled again from them.
                  m_Main.m_MachController.getMachState().retrigCompile();
               }
               else
               if (o == UPDATE_ALL) update = true;
               else
               if (!update)
               {
                  // Update only if position actually changed

                  for (int i=0; i<motorCount; i++)
                     if (lpos[i] != m_Prev_lpos[i]) {m_Prev_lpos[i] = lpos[i]; update = true;}
               }

               // Example: if only lpos[1] moved from 10.0 to 10.5, update becomes true and every
               // DRO within the motor count is written, not just Y; unchanged values do not notify
               // their observers.
               if (update)
               {
                  // The X, Y and Z DROs show their local position divided by parameter UNIT_SIZE,
                  // e.g. 50.8 divided by 25.4 shows 2.0; the rotary axes show degrees.
                  double paramUnits = m_Main.m_MachController.getMachState().getParamDouble(MachParam.UNIT_SIZE);

                  // Update the DROs

                  for (int i=0; i<droAxis.length; i++)
                  {
                     // a and i are equal here because droAxis is the identity.
                     int a = droAxis[i];

                     // Set around each single write so the validator and typed-value observer see
                     // it as a display refresh.
                     m_DRObeingUpdated = true;

                     try
                     {
                        // droAxis is 0..5 in order, so 'a' equals 'i' here. The guard skips DROs
                        // for axes beyond the motor count. After a reconnection the DRO is redrawn
                        // even when its value is unchanged, so that it replaces the dashes.
                        if (i < lpos.length)
                        {
                           m_DROvariables[i].setValue(a < 3 ? lpos[a]/paramUnits : lpos[a]);
                           if (reconnected) m_DROvariables[i].fireChangeEvent();
                        }
                     }
                     finally
                     {
                        // Cleared in finally, so a write that throws does not leave later operator
                        // input treated as a refresh.
                        m_DRObeingUpdated = false;
                     }
                  }
               }
            }
         };

      // Main calls this listener on each state change with its own trigger object, which is never
      // UPDATE_ALL.
      m_Main.addChangeListener(trig);

      // Any change of UNIT_SIZE redraws every DRO in the new units, even when no position has changed.
      m_Main.m_MachController.getMachState().getVariable(MachParam.UNIT_SIZE).addObserver
      (
         new Observer()
         {
            public void valueChanged(Observable v)
            {
               // Passing UPDATE_ALL forces the update branch even when no position moved, so the
               // values are redrawn in the new units.
               trig.stateChanged(UPDATE_ALL);
            }
         }
      );

      // The caller places this titled panel; the card shown follows JOG_KEYS_MODE.
      return dropanel;
   }

   //--------------------------------------------------------------------------
   // Create one jog button
   //--------------------------------------------------------------------------

   private Button newJogButton(String arrow, String lbl,int axis, boolean positive, final UserActions.Action action)
   {
      // The button style is "button_" followed by the arrow name, e.g. "button_up".
      Button b = UWKit.newButton("button_"+arrow, lbl);

      // The action listener does nothing; jogging is driven by the press and release handlers
      // below.
      b.addActionListener
      (
         new ActionListener()
         { public void onAction() {} }
      );

      // Only axes 0 and up are accepted; a negative axis throws IllegalArgumentException.
      if (axis >= 0)
      {
         b.addButtonListener
         (
            new Button.ButtonListener()
            {
               public void buttonPressed(Button b)
               {
                  // In MANUAL jog mode a press is refused with a beep, and the release is also
                  // ignored, so the action never sees half of a press-release pair.
                  if (m_Main.m_MachController.getMachState().getParamInt(MachParam.JOG_MODE) == MachParam.JogModeManual)
                  {
                     setButtonErrorAndBeep("In MANUAL mode use the handwheels to 'jog' the axis");
                     return;
                  }
                  // Press and release are passed to the action as separate calls, with the button
                  // as argument.
                  action.callOnPressed(b);
               }

               public void buttonReleased(Button b)
               {
                  if (m_Main.m_MachController.getMachState().getParamInt(MachParam.JOG_MODE) == MachParam.JogModeManual)
                  {
                     return;
                  }
                  action.callOnReleased(b);
               }
            }
         );
      }
      else throw new IllegalArgumentException("Emergency button not implemented");

      return b;
   }

   //--------------------------------------------------------------------------
   // New jog panel
   //--------------------------------------------------------------------------

   private Layout newJogPanel(MachState s, Widget buttonPanel)
   {
      // These cards switch between the arrow grid and the panel passed in as buttonPanel, selected
      // by the SPECIAL toggle.
      CardLayout cards = UWKit.newCardLayout();
      Layout jogButtons = UWKit.newLayout();
      // jog is the mode-button column placed beside the cards; both branches below replace it.
      Layout jog = jogButtons;

      // JOG_MODE drives the mode toggles, the MODE++ button and the label text.
      NumericVariable jm = m_Main.m_MachController.getMachState().getNumericVariable(MachParam.JOG_MODE);

      // Special button switches between the normal jogs and the given panel

      Variable special = new SimpleVariable(false);

      // Shows "x1000" until JOG_MODE first changes.
      SimpleVariable     jogModeTxt = new SimpleVariable("x1000");

      jm.addObserver
      (
         new Observer()
         {
            public void valueChanged(Observable o)
            {
               String lbl = "";
               // A JOG_MODE value outside the listed cases leaves the label empty.
               switch (jm.intValue())
               {
                  case MachParam.JogModeFast : lbl = "FAST"; break;
                  case MachParam.JogModeSlow : lbl = "SLOW"; break;
                  case MachParam.JogModeX1000 : lbl = "x1000"; break;
                  case MachParam.JogModeX100 : lbl = "x100"; break;
                  case MachParam.JogModeX10 : lbl = "x10"; break;
                  case MachParam.JogModeX1 : lbl = "x1"; break;
                  case MachParam.JogModeX0 : lbl = "x0"; break;
                  case MachParam.JogModeManual : lbl = "MANUAL"; break;
               }
               jogModeTxt.setValue(lbl);        
            }
         }
      );                                              

      Button        safeZ;
      ToggleButton  x1, x1000;

      // The minimal UI (size 2) gets a compact column with a mode label and a MODE++ button; the
      // others get one toggle per mode.
      if (Main.m_UIsize == 2)
      {
         Layout buttons = UWKit.newLayout();

         buttons.add(UWKit.newLabel("Mode:"),"wrap,center");
         buttons.add(UWKit.newLabel(jogModeTxt),"wrap,center");
         
         Button mode;
         
         buttons.add((mode=UWKit.newButton("push", "MODE++")), "wrap");

         buttons.add
         (
            UWKit.newToggleButton
            (
               "button_white_low",
               jm, "MANUAL", MachParam.JogModeManual
            ),
            "wrap"
         );
         // SPECIAL writes true when selected and false otherwise, which the observer below maps to
         // a card.
         buttons.add(UWKit.newToggleButton("button_white_low", special, "SPECIAL", true,false),"wrap");
         // safeZ is assigned in both branches, so the listener added after them always has a
         // button.
         buttons.add(safeZ=UWKit.newButton("button_green","SAFE Z"),"wrap");
         
         jog = buttons;
         
         // MODE++ steps jog mode 0..6 and wraps to 0 at 7, so MANUAL (7) is reached only through
         // its own toggle. When UNIT_SIZE equals 1.0, mode 5 is skipped (4 goes to 6); otherwise mode
         // 2 is skipped (1 goes to 3).
         mode.addActionListener
         (
            () ->
            {
               // Step to the next jog mode, skipping the ones not used in the current units
              
               int jmv = jm.intValue();
               // Example: from MANUAL the increment goes past the limit and wraps to JogModeFast,
               // so MODE++ also leaves MANUAL.
               jmv++;
               
               // Exact comparison with 1.0, so any other UNIT_SIZE counts as inch units here.
               boolean metric = m_Main.m_MachController.getMachState().getParamDouble(MachParam.UNIT_SIZE) == 1.0;

               
               if (metric)
               {
                  if (jmv == MachParam.JogModeX1)
                     jmv = MachParam.JogModeX0;
               }
               else
               {
                  if (jmv == MachParam.JogModeX1000)
                     jmv = MachParam.JogModeX100;
               }
               
               if (jmv >= MachParam.JogModeManual)
                  jmv = MachParam.JogModeFast;
               // Setting JOG_MODE notifies the observer above, which updates the label.
               jm.setValue(jmv);
           }
         );
         
      }
      else
      {
         // Each toggle in this branch writes its own mode constant into JOG_MODE when selected, so
         // selecting one deselects the others bound to the same variable.
         Layout buttons = UWKit.newLayout("flowy");
    
         buttons.add
         (
            UWKit.newToggleButton
            (
               "button_white_low",
               jm, "SLOW", MachParam.JogModeSlow
            )
         ,"");
         
         // x1000 and x1 are kept so the UNIT_SIZE observer can hide one; hidemode 3 lets the
         // hidden button give up its space.
         buttons.add(x1000=UWKit.newToggleButton("button_white_low", jm, "x1000", MachParam.JogModeX1000),"hidemode 3");
         
         buttons.add(UWKit.newToggleButton("button_white_low", jm, "x100", MachParam.JogModeX100),"");
         buttons.add(UWKit.newToggleButton("button_white_low", jm, "x10", MachParam.JogModeX10),"");
         buttons.add(x1=UWKit.newToggleButton("button_white_low", jm, "x1", MachParam.JogModeX1),"hidemode 3");
         buttons.add(UWKit.newToggleButton("button_white_low", jm, "x0", MachParam.JogModeX0),"wrap");
         buttons.add(UWKit.newToggleButton("button_white_low", jm, "FAST", MachParam.JogModeFast),"");
         buttons.add(UWKit.newToggleButton("button_white_low", special, "SPECIAL", true,false),"");
         // The MANUAL toggle sets the mode in which the jog buttons refuse presses and the axes
         // are moved by handwheels.
         buttons.add(UWKit.newToggleButton("button_white_low", jm, "MANUAL", MachParam.JogModeManual),"");
         buttons.add(safeZ=UWKit.newButton("button_green_low","SAFE Z"),"");
         jog = buttons;
         
         s.getVariable(MachParam.UNIT_SIZE).addObserver
         (
            new VariableObserver()
            {
               public void valueChanged(Variable v)
               {
                  // In the compact jog panel, x1000 is shown only when UNIT_SIZE equals 1.0 and x1
                  // only otherwise. hidemode 3 frees the space of the hidden one.
                  boolean metric = s.getParamDouble(MachParam.UNIT_SIZE) == 1.0;
                  x1000.setVisible(metric);
                  x1.setVisible(!metric);
               }
            }
         );
      }

      // SAFE Z goes through Main.m_MainWindow, which the constructor sets to this window.
      safeZ.addActionListener
      (
         () -> Main.m_MainWindow.gotoSafeZ()
      );

      // Selecting SPECIAL shows the passed-in panel in place of the arrow grid; deselecting brings
      // the arrows back.
      special.addObserver
      (
         new Observer()
         {
            public void valueChanged(Observable o)
            {
               // equals(true) compares with Boolean.TRUE, matching the true and false values the
               // SPECIAL toggle writes.
               if (special.getValue().equals(true))
               {
                  cards.selectCard("special-jogs");
               }
               else
               {
                  cards.selectCard("normal-jogs");
               }
            }
         }
      );

      // cc is the shared cell constraint; appending ",wrap" ends a grid row.
      String cc = "";

      UserActions actions = m_Main.m_Actions;

      // The arrow grid is three rows: +A +Y +Z, then -X, the XYZ/ABC toggle and +X, then -A -Y -Z.
      m_JogButtonAPlus  = newJogButton("up",   "+A", 3, true, actions.m_Action_JOG_A_PLUS);
      m_JogButtonYPlus  = newJogButton("up",   "+Y", 1, true, actions.m_Action_JOG_Y_PLUS);
      m_JogButtonZPlus  = newJogButton("up",   "+Z", 2, true, actions.m_Action_JOG_Z_PLUS);
      m_JogButtonXMinus = newJogButton("left", "-X", 0,false, actions.m_Action_JOG_X_MINUS);

      jogButtons.add(m_JogButtonAPlus, cc);
      jogButtons.add(m_JogButtonYPlus, cc);
      jogButtons.add(m_JogButtonZPlus, cc+",wrap");
      jogButtons.add(m_JogButtonXMinus,cc);
      // The centre toggle writes 1 or 2 into JOG_KEYS_MODE, which switches the DRO panel between the XYZ
      // and ABC cards.
      jogButtons.add(UWKit.newToggleButton("button_xyz",
                        m_Main.m_MachController.getMachState().getVariable(MachParam.JOG_KEYS_MODE),
                        "",MachParam.JogKeysModeXYZ,MachParam.JogKeysModeABC), cc);

      m_JogButtonXPlus  = newJogButton("right","+X", 0, true, actions.m_Action_JOG_X_PLUS);
      jogButtons.add(m_JogButtonXPlus, cc+",wrap");

      //-----------------------------------------------------------------------

      m_JogButtonAMinus = newJogButton("down", "-A", 3,false, actions.m_Action_JOG_A_MINUS);
      m_JogButtonYMinus = newJogButton("down", "-Y", 1,false, actions.m_Action_JOG_Y_MINUS);
      m_JogButtonZMinus = newJogButton("down", "-Z", 2,false, actions.m_Action_JOG_Z_MINUS);

      jogButtons.add(m_JogButtonAMinus, cc);
      jogButtons.add(m_JogButtonYMinus, cc);
      jogButtons.add(m_JogButtonZMinus, cc+",wrap");

      // The titled jog panel places the cards first and the mode column after them in one
      // horizontal flow.
      Layout jogPanel = UWKit.newTitledLayout("Jog","flowx,fill");

      jogPanel.add(cards, "grow");
      jogPanel.add(jog);

      // Card names must match the strings selected by the SPECIAL observer.
      cards.addCard("normal-jogs",jogButtons);
      cards.addCard("special-jogs",buttonPanel);
      
      return jogPanel;
   }

   //--------------------------------------------------------------------------
   // User defined function panel
   //--------------------------------------------------------------------------

   private Layout newUserFuncPanel()
   {
      // A titled panel of function buttons, used by the jog panel as its SPECIAL card.
      Layout l = UWKit.newTitledLayout("User Defined","flowx,fill");

      // File functions

      m_FuncButton = new Button[8];

      // Eight buttons in two columns: a wrap follows each odd index, giving rows F1 F2, F3 F4, F5
      // F6 and F7 F8.
      for (int b=0; b<m_FuncButton.length; b++)
      {
         // fi is the 1-based function number; F1 stores its path in parameter 15310 and F8 in
         // 15317.
         final int fi = b+1;

         l.add( m_FuncButton[b] = UWKit.newButton("push","F"+fi), "center,"+(b%2==1?"wrap":"") );

         // A long press sets the file: pressing schedules the file dialog through scheduleInEDT
         // with 1000 and 0, and releasing before it runs cancels it.
         m_FuncButton[b].addButtonListener
         (
            new Button.ButtonListener()
            {
               // One cancel flag per button, reset on each press and set on release.
               boolean cancel;
               public void buttonPressed(Button b)
               {
                  cancel = false;
                  UWKit.scheduleInEDT
                  (
                     1000, 0,
                     new Runnable()
                     {
                        public void run()
                        {
                           // If the button was released before the scheduled run, no dialog opens.
                           if (!cancel)
                           {
                              // The dialog opens at the path held in parameter 15301.
                              UWKit.showFileDialog
                              (
                                 m_Main.m_MachController.getMachState().getParamString(15301),
                                 false,
                                 new FileDialogCallback()
                                 {
                                    @Override
                                    public void onFileSelected(String path)
                                    {
                                       // A null path leaves the stored path unchanged.
                                       if (path != null)
                                       {
                                          String dir = new File(path).getParentFile().getPath();

                                          // 'path' is the selected file
                                          // 'dir'  is the directory containing that file

                                          m_Main.m_MachController.getMachState().setParam(15310+fi-1, path);
                                       }
                                    }
                                 }
                             );
                           }
                        }
                     }
                  );
               }
                  
               public void buttonReleased(Button b)
               {
                  cancel = true;
               }
            }
         );
         
         // A short press runs the file stored for this button; the long-press dialog does not stop
         // this action from firing on release.
         m_FuncButton[b].addActionListener
         (
            new ActionListener()
            {
               public void onAction()
               {
                  String path = m_Main.m_MachController.getMachState().getParamString(15310+fi-1);
                  
                  // An unset path, null or empty, is reported with the hint to press long.
                  if (path == null || path.isEmpty())
                     setButtonErrorAndBeep("User function F"+fi+" not set, press long to set");
                  else
                  {
                     File f = new File(path);
                     
                     // A missing file is reported by its path; an existing one is compiled and run
                     // with no completion callback.
                     if (!f.exists())
                        setButtonErrorAndBeep("File '"+path+"' not found");
                     else
                        execute(f, null);
                  }
               }
            }
         );
      }

      // An empty layout fills the rest of the panel.
      l.add(UWKit.newLayout(), "grow");
      
      return l;
   }

   //--------------------------------------------------------------------------
   // Read a file
   //--------------------------------------------------------------------------

   private byte[] readFile(File f) throws IOException
   {
      // Reads the whole file into one array sized from f.length(), cast to int.
      FileInputStream f_in = new FileInputStream(f);

      int offset          = 0;
      int filesize        = (int)f.length();
      byte rawBytes[]     = new byte[filesize];

      // Each read adds its returned count to offset until offset reaches filesize; an empty file
      // reads 0 bytes and ends the loop at once.
      while ((offset += f_in.read(rawBytes, offset, filesize-offset)) < filesize) {}
      f_in.close();

      return rawBytes;
   }
   
   //--------------------------------------------------------------------------
   // Execute a string of code
   //--------------------------------------------------------------------------

   public void execute(final String source, final MachController.CompletionCallback cc)
   {
      try
      {
         // The compiler receives the sources as a map from canonical path to bytes; a
         // LinkedHashMap keeps their insertion order.
         LinkedHashMap<String,byte[]> files = new LinkedHashMap<>();

         // The source is keyed by the canonical path of "anonymous" in the current directory, so
         // compile errors name that path; getBytes uses the platform default charset.
         files.put(new File("anonymous").getCanonicalPath(), source.getBytes());
         
         // Compilation is asynchronous: one of the two callbacks below runs when the compiler
         // finishes, and this method returns before that.
         m_Main.m_Compiler.compile
         (
            null,
            files,
            new BackgroundCompiler.CompileCompleted()
            {
               public void compileError(List<File> full_list, Parser.ParseException ex)
               {
                  // Hang the parse error in the GUI
   
                  String msg = ex.getError()+" in file '"+ex.getFilePos().getFileName()+
                               "' on line "+ex.getFilePos().getLineNo();
   
                  System.out.println(msg);
   
                  setButtonErrorAndBeep(msg);
               }
   
               public void compileCompleted(List<File> full_list, Machcode prog_code)
               {
                  // Unlike the file version, no macro message is set before running.
                  runMacro(prog_code, cc);
               }
            }
         );
      }
      catch (Exception ex)
      {
         // Exceptions raised before compilation starts, such as resolving the path, are reported
         // here; compile failures come through compileError instead.
         setButtonErrorAndBeep("Unexpected exception "+ex);
         ex.printStackTrace();
      }
   }
   
   //--------------------------------------------------------------------------
   // Execute the contents of a file
   //--------------------------------------------------------------------------

   public void execute(final File f, final MachController.CompletionCallback cc)
   {
      try
      {
         LinkedHashMap<String,byte[]> files = new LinkedHashMap<>();

         // The file is read here before compiling, so an IOException ends up in the catch below as
         // "Unexpected exception".
         files.put(f.getCanonicalPath(), readFile(f));
         
         // Passing the file itself, rather than null, lets the compiler know which source is the
         // main one.
         m_Main.m_Compiler.compile
         (
            f,
            files,
            new BackgroundCompiler.CompileCompleted()
            {
               public void compileError(List<File> full_list, Parser.ParseException ex)
               {
                  // Hang the parse error in the GUI
   
                  String msg = ex.getError()+" in file '"+ex.getFilePos().getFileName()+
                               "' on line "+ex.getFilePos().getLineNo();
   
                  System.out.println(msg);
   
                  setButtonErrorAndBeep(msg);
               }
   
               public void compileCompleted(List<File> full_list, Machcode prog_code)
               {
                  System.out.println("Compiled");
                  String msg = "Executing file '"+f.getName()+"'";
                  // The status panel names the file before the macro starts.
                  m_Main.m_StatusPanel.setMacroMessage(msg);
                  runMacro(prog_code, cc);
               }
            }
         );
      }
      catch (Exception ex)
      {
         setButtonErrorAndBeep("Unexpected exception "+ex);
         ex.printStackTrace();
      }
   }

   //--------------------------------------------------------------------------
   // Run compiled code on top of the current program
   //--------------------------------------------------------------------------

   /**
    * Runs compiled code as a macro on top of the current program, in HOLD or STOP only; a refused
    * start shows its reason in the status bar.
    */
   private void runMacro(Machcode prog_code, MachController.CompletionCallback cc)
   {
      boolean pushed = false;
      try
      {
         // Throws unless the machine is in HOLD or STOP; nothing has been pushed yet, so the catch
         // pops nothing.
         m_Main.m_MachController.ensurePausedOrStopped(null);
         // push() is called before load() so that the macro is loaded on top of the current
         // program.
         m_Main.m_MachController.push();
         // Marks that push() succeeded, so the catch undoes it only then.
         pushed = true;
         // The compiled macro replaces the loaded program until it is popped.
         m_Main.m_MachController.load(prog_code,false);
         m_Main.m_MachController.setCompiling(false);
         m_Main.m_MachController.startCycle(cc);
         // Set once the cycle has started, so that the state listener reports "Done." when the
         // run ends and a refused start keeps its message.
         m_MacroRunning = true;
      }
      catch (Exception ex)
      {
         // A refused start leaves the program loaded as it was before the macro.
         if (pushed) m_Main.m_MachController.pop();
         // The exception message, for example the refusal from ensurePausedOrStopped, is shown
         // with a beep.
         setButtonErrorAndBeep(ex.getMessage());
      }
   }

   //--------------------------------------------------------------------------
   // New spindle panel
   //--------------------------------------------------------------------------

   private Layout newSpindlePanel()
   {
      // One MachState is captured and used by every variable and observer built in this panel.
      MachState s = m_Main.m_MachController.getMachState();

      // The rpm field shows SPINDLE_OVERRIDE_SPEED while the spindle override flag SPINDLE_OVERRIDE_ON
      // is on, and SPINDLE_SPEED otherwise. All three are multiplexed so that a change in any of
      // them refreshes the field.
      Multiplexer m = new Multiplexer(s.getVariable(MachParam.SPINDLE_OVERRIDE_ON),
                                      s.getVariable(MachParam.SPINDLE_OVERRIDE_SPEED),
                                      s.getVariable(MachParam.SPINDLE_SPEED))
      {
         public Variable getVariable(Variable variable)
         {
            // The constructor value is SPINDLE_SPEED, but getValue below is overridden and reads
            // the parameters live.
            return new NumericVariable(s.getParamDouble(MachParam.SPINDLE_SPEED))
            {
               public Object getValue()
               {
                  if (s.getParamBoolean(MachParam.SPINDLE_OVERRIDE_ON))
                     return s.getParamDouble(MachParam.SPINDLE_OVERRIDE_SPEED);
                  else
                     return s.getParamDouble(MachParam.SPINDLE_SPEED);  
               }
               
               // Typing a speed stores it as the override speed and turns the override on; for
               // example 12000 within range makes the field show 12000 from
               // SPINDLE_OVERRIDE_SPEED.
               public void setValue(Object val)
               {
                  // validate runs before any parameter is written, so a refused value changes
                  // nothing.
                  validate(val);
                  s.setParam(MachParam.SPINDLE_OVERRIDE_SPEED, val);
                  s.setParam(MachParam.SPINDLE_OVERRIDE_ON, true);
                  super.setValue(val);
               }

               // The accepted range is read live from SPINDLE_SPEED_MIN and SPINDLE_SPEED_MAX on every check, so changes
               // to those limits apply at once.
               public Number getMinValue()
               {
                  return s.getParamDouble(MachParam.SPINDLE_SPEED_MIN);
               }

               public Number getMaxValue()
               {
                  return s.getParamDouble(MachParam.SPINDLE_SPEED_MAX);
               }
            };
         }
      };
      
      Layout spindle = UWKit.newTitledLayout
                                   ("Spindle / Override", "flowx");
                                      
      SimpleVariable spindleOverrideOn = s.getVariable(MachParam.SPINDLE_OVERRIDE_ON);
      SimpleVariable spindleMode         = s.getVariable(MachParam.SPINDLE_DIRECTION);
      
      TextField dro = UWKit.newTextField(m,32.0,5,new SimpleVariable("0"),null);

      // The direction toggle writes M4 counter-clockwise in one state and M3 clockwise in the
      // other into SPINDLE_DIRECTION.
      ToggleButton sb = UWKit.newToggleButton
      (
         "button_spindle",
         spindleMode,
         "", MachParam.M4_SpindleCounterClockwise, MachParam.M3_SpindleClockwise
      );

      // Row 1 holds the direction toggle, the speed field and "rpm"; row 2 holds -, OVERRIDE and
      // +.
      spindle.add
         (sb,       "align center,cell 1 1,span 3");
      spindle.add(dro,      "cell 1 1,right,aligny center");
      spindle.add(UWKit.newLabel("rpm"),"cell 1 1");
      
      Button minus = UWKit.newButton("push", "-");
      
      spindle.add
         (
             minus,
             
             "cell 1 2"
         );
      
      // OVERRIDE toggles SPINDLE_OVERRIDE_ON, which also switches the field between the two
      // speeds.
      m_SpindleOverrideButton
                    = UWKit.newToggleButton
                    (
                       "button_yellow",
                       spindleOverrideOn,
                       "OVERRIDE",
                       true,false
                    );
      
      spindle.add
         (
             m_SpindleOverrideButton,
             "cell 2 2"
         );
      
      Button plus = UWKit.newButton("push", "+");

      spindle.add
         (
             plus,

             "cell 3 2"
         );

      // The + and - buttons run the spindle actions from UserActions.
      plus .addActionListener(m_Main.m_Actions.m_Action_SPINDLE_PLUS);
      minus.addActionListener(m_Main.m_Actions.m_Action_SPINDLE_MINUS);

      return spindle;
   }

   //--------------------------------------------------------------------------
   // New feed override panel
   //--------------------------------------------------------------------------

   private Layout newFeedOverridePanel()
   {
      // One MachState is captured and used by all variables and observers in this panel.
      MachState s = m_Main.m_MachController.getMachState();
      
      // Multiplexed on both override parameters so a change in either redraws the field.
      Multiplexer overrideFactor = new Multiplexer(s.getVariable(MachParam.FEED_OVERRIDE_ON),
                                                   s.getVariable(MachParam.FEED_OVERRIDE))
      {
         public Variable getVariable(Variable variable)
         {
            return new NumericVariable(0.0)
            {
               // The override factor is FEED_OVERRIDE while FEED_OVERRIDE_ON is on and 1.0 otherwise. Typing a value
               // stores it and turns the override on.
               public Object getValue()
               {
                  if (s.getParamBoolean(MachParam.FEED_OVERRIDE_ON))
                     return s.getParamDouble(MachParam.FEED_OVERRIDE);
                  else
                     return 1.0;  
               }
               
               public void setValue(Object val)
               {
                  // validate runs before the writes, so a refused factor changes neither
                  // parameter.
                  validate(val);
                  s.setParam(MachParam.FEED_OVERRIDE, val);
                  s.setParam(MachParam.FEED_OVERRIDE_ON, true);
                  super.setValue(val);
               }
            };
         }
      };
      
      // Multiplexed on the three parameters the feed value reads, so a change in any of them
      // redraws the field.
      Multiplexer feedFactor = new Multiplexer(s.getVariable(MachParam.FEED_IN_UNITS_PER_MINUTE),
                                               s.getVariable(MachParam.UNIT_SIZE),
                                               s.getVariable(MachParam.FEED_RATE))
      {
         public Variable getVariable(Variable variable)
         {
            return new NumericVariable(0.0)
            {
               public Object getValue()
               {
                  // While FEED_IN_UNITS_PER_MINUTE is on, this is FEED_RATE divided by UNIT_SIZE;
                  // otherwise it is 100. For example, 1000 divided by 1.0 with a 0.5 override shows 500, and with both
                  // flags off the field shows 100.
                  if (s.getParamBoolean(MachParam.FEED_IN_UNITS_PER_MINUTE))
                     return s.getParamDouble(MachParam.FEED_RATE) /
                            s.getParamDouble(MachParam.UNIT_SIZE);
                  else
                     return 100;  
               }
               
               // This variable is read-only; writing to it throws.
               public void setValue(Object val)
               {
                  throw new IllegalArgumentException("SHOULD NEVER GET HERE");
               }
            };
         }
      };
      
      Layout feedo = UWKit.newTitledLayout
                                ("Feed / Override", "flowx,ins 0");

      // The field shows the override factor times the feed value; for example FEED_RATE 1000 and
      // UNIT_SIZE 25.4 with units-per-minute on and override off shows 1000 / 25.4 × 1.0, about
      // 39.37.
      TextField dro = UWKit.newTextField(UWKit.multiply(overrideFactor,feedFactor),32.0,5,new SimpleVariable("0"),null);
      
      // Initial visibility is taken from UNIT_SIZE now; the observer below keeps it in step with
      // later changes.
      boolean metric = s.getParamDouble(MachParam.UNIT_SIZE) == 1.0;

      // mm and inch are two skins for the same FEED_IN_UNITS_PER_MINUTE toggle; only one is
      // visible at a time.
      ToggleButton mm   = UWKit.newToggleButton("feedratemm",s.getVariable(MachParam.FEED_IN_UNITS_PER_MINUTE),"",true,false);
      mm.setVisible(metric);

      ToggleButton inch = UWKit.newToggleButton("feedrateinch",s.getVariable(MachParam.FEED_IN_UNITS_PER_MINUTE),"",true,false);
      inch.setVisible(!metric);
      
      s.getVariable(MachParam.UNIT_SIZE).addObserver
      (
         new VariableObserver()
         {
            public void valueChanged(Variable v)
            {
               boolean metric = s.getParamDouble(MachParam.UNIT_SIZE) == 1.0;
               mm.setVisible(metric);
               inch.setVisible(!metric);
            }
         }
      );

      feedo.add(dro,      "cell 1 1,span 3,split 2,center,aligny center");
      // The mm and inch toggles share one cell and the same variable FEED_IN_UNITS_PER_MINUTE. Only the
      // one matching UNIT_SIZE is visible, and hidemode 3 lets it take the space.
      feedo.add(mm,       "cell 1 1,span 3,split 2,center,aligny center,hidemode 3");
      feedo.add(inch,     "cell 1 1,span 3,split 2,center,aligny center,hidemode 3");
      
      Button minus = UWKit.newButton("push", "-");
      
      feedo.add
         (
             minus,
             
             "cell 1 2"
         );
      
      // OVERRIDE toggles FEED_OVERRIDE_ON, which switches the factor between FEED_OVERRIDE and
      // 1.0.
      m_FeedOverrideButton
                    = UWKit.newToggleButton
                    (
                       "button_yellow",
                       s.getVariable(MachParam.FEED_OVERRIDE_ON),
                       "OVERRIDE",
                       true,false
                    );
      
      feedo.add
         (
             m_FeedOverrideButton,
             "cell 2 2"
         );
      
      Button plus = UWKit.newButton("push", "+");

      feedo.add
         (
             plus,

             "cell 3 2"
         );

      // The + and - buttons run the feed override actions from UserActions.
      plus.addActionListener(m_Main.m_Actions.m_Action_OVERRIDE_PLUS);
      minus.addActionListener(m_Main.m_Actions.m_Action_OVERRIDE_MINUS);

      return feedo;
   }


   //--------------------------------------------------------------------------
   // Constructor
   //--------------------------------------------------------------------------

   public MainWindow(Main _m)
   {
      // Delegates with a null second argument, which the other constructor does not use.
      this(_m,null);
   }

   public MainWindow(Main _m, Object fake)
   {
      // UI size 2 selects the minimal layout with swappable top and bottom cards.
      boolean minimalUi = Main.m_UIsize == 2;

      // Sets the JVM default locale, so formatters created later, including the DRO DecimalFormat,
      // use English symbols such as '.' for decimals.
      Locale.setDefault(Locale.ENGLISH);

      m_Main       = _m;
      // Set before any panel is built, so listeners that reach the window through
      // Main.m_MainWindow find this instance.
      Main.m_MainWindow = this;

      // Set the global exception handler. All calls to Exceptions in the
      // handleException will be routed to this handler

      UWKit.setErrorHandler
      (
         new ErrorHandler()
         {
            // Exceptions reported through UWKit, such as a refused DRO value, show their message
            // in the status bar with a beep; source and value are not used.
            public void handleException(Exception e, Variable source, Object value)
            {
               setButtonErrorAndBeep(e.getMessage());
            }
         }
      );

      // If any step throws, the trace is printed and construction ends with whatever was built so
      // far; getLayout then returns null if m_Layout was not yet set.
      try
      {
         // Create the G-code editor with the status panel
         
         m_Main.m_GCodeEditor = new GCodeEditorPanel(m_Main, m_Main.m_StatusPanel.getLayout());
         
         // These casts fail if a parameter variable is not a NumericVariable.
         m_SpindleSpeed         = (NumericVariable)m_Main.m_MachController.getMachState().getVariable(MachParam.SPINDLE_SPEED);
         m_SpindleSpeedOverride = (NumericVariable)m_Main.m_MachController.getMachState().getVariable(MachParam.SPINDLE_OVERRIDE_SPEED);
         m_FeedOverrideON       = m_Main.m_MachController.getMachState().getVariable(MachParam.FEED_OVERRIDE_ON);
         m_FeedOverride         = (NumericVariable)m_Main.m_MachController.getMachState().getVariable(MachParam.FEED_OVERRIDE);
         m_FeedRate             = (NumericVariable)m_Main.m_MachController.getMachState().getVariable(MachParam.FEED_RATE);

         Layout p = m_Main.m_ToolpathDisplayPanel.createDisplayPanel(_m);
         Layout g = m_Main.m_GCodeEditor.getLayout();

         // The G-code view is a split between the toolpath display and the editor.
         m_Main.m_Split = UWKit.newSplitLayout(p, g);

         // A stored WINDOW_SPLIT of 0 keeps the default split; doSaveAll stores 0 after a UI size
         // change.
         int sp = m_Main.m_MachController.m_MachState.getParamInt(MachParam.WINDOW_SPLIT);

         if (sp != 0)
            m_Main.m_Split.setSplit(sp);

         //---------------------------------------------------------------------
         // Side-menu on left side
         //---------------------------------------------------------------------

         Variable view = new SimpleVariable("g-code-view");
         // The view variable is pushed on Main.m_ScreenCap, each view name is added before its
         // view is built, and the stack is popped after the last one.
         Main.m_ScreenCap.push(view);

         Main.m_ScreenCap.addValue("g-code-view");
         // Each view is first requested from the plugin methods; a null result falls back to the
         // built-in view.
         Widget gcodeview = m_Main.m_PluginMethods.onCreateMachView();
         if (gcodeview == null) gcodeview = m_Main.m_Split;

         Main.m_ScreenCap.addValue("coordinates-view");
         Layout coordview = m_Main.m_PluginMethods.onCreateCoordinatesView();
         if (coordview == null)
         {
            coordview = CoordinatesPanel.newOffsetsPanel
                                                       (m_Main, m_Main.m_MachController.getMachState());
         }

         Main.m_ScreenCap.addValue("work-offsets-view");
         Layout woffview   = m_Main.m_PluginMethods.onCreateWorkOffsetsView();
         if (woffview   == null)
         {
            woffview = WorkOffsetPanel.newWorkOffsetPanel
                                                       (m_Main, m_Main.m_MachController.getMachState());
         }

         Main.m_ScreenCap.addValue("tool-setup-view");
         Layout toolview   = m_Main.m_PluginMethods.onCreateToolSetupView();
         if (toolview   == null)
         {
            toolview = ToolSetupPanel.newToolOffsetPanel
                                                       (m_Main, m_Main.m_MachController.getMachState());
         }

         Main.m_ScreenCap.addValue("axis-setup-view");
         Layout axisview   = m_Main.m_PluginMethods.onCreateAxisSetupView();
         if (axisview   == null)
         {
            axisview = AxisSetupPanel.newAxisSetupPenel(m_Main);
         }

         Main.m_ScreenCap.addValue("mach-setup-view");
         Layout machview   = m_Main.m_PluginMethods.onCreateMachSetupView();
         if (machview   == null)
         {
            machview = MachineSetupPanel.newMachineSetupPanel(m_Main);
         }

         Main.m_ScreenCap.pop();

         // Card names are the same strings the view toggles write, so the view variable's value
         // selects the card directly.
         CardLayout cardlayout = UWKit.newCardLayout();
         cardlayout.addCard("g-code-view", gcodeview);
         cardlayout.addCard("coordinates-view", coordview);
         cardlayout.addCard("work-offsets-view", woffview);
         cardlayout.addCard("tool-setup-view", toolview);
         cardlayout.addCard("axis-setup-view", axisview);
         cardlayout.addCard("mach-setup-view", machview);

         // A plugin may supply the view buttons; otherwise six toggles are built, each writing its
         // view name into view.
         Layout button_panel = m_Main.m_PluginMethods.onCreateViewButtons(view,cardlayout);

         if (button_panel == null)
         {
            button_panel = UWKit.newTitledLayout
                                          ("View","flowy,fillx");

            button_panel.add(UWKit.newToggleButton(view,"G-Code",       "g-code-view"),        "grow");
            button_panel.add(UWKit.newToggleButton(view,"Coordinates",  "coordinates-view"),   "growx");
            button_panel.add(UWKit.newToggleButton(view,"Work Offsets", "work-offsets-view"),  "growx");
            button_panel.add(UWKit.newToggleButton(view,"Tool Setup",   "tool-setup-view"),    "growx");
            button_panel.add(UWKit.newToggleButton(view,"Axis Setup",   "axis-setup-view"),    "growx");
            button_panel.add(UWKit.newToggleButton(view,"Mach Setup",   "mach-setup-view"),    "growx");
         }
         
         // Called whether the buttons came from a plugin or from the default, so plugins can add
         // more buttons.
         m_Main.m_PluginMethods.onAddViewButtons(button_panel,view,cardlayout);

         Layout machineLayout = UWKit.newLayout("fill");

         // The cards fill the area and the view buttons sit on the west side.
         machineLayout.add(cardlayout, "push,grow,bottom");
         machineLayout.add(button_panel,     "west");

         view.addObserver
                 (
                    new VariableObserver()
                    {
                       public void valueChanged(Variable o)
                       {
                          // The card is selected by the string value of the view variable, so an
                          // unknown name selects no listed card.
                          cardlayout.selectCard(o.getValue().toString());
                       }
                    }
                 );

         //---------------------------------------------------------------------
         // Mach control panel
         //---------------------------------------------------------------------

         Layout mcontrol = UWKit.newLayout("nogrid,fillx");

         //---------------------------------------------------------------------
         // New DRO panel
         //---------------------------------------------------------------------

         Layout droPanel = m_Main.m_PluginMethods.onCreateDROPanel();
         // Each control panel is requested from the plugin methods first; null results are
         // replaced by the built-in panels below.
         Layout jogPanel = m_Main.m_PluginMethods.onCreateJogPanel();
         Layout useFuncPanel = m_Main.m_PluginMethods.onCreateUserFuncPanel();
         Layout spindlePanel = m_Main.m_PluginMethods.onCreateSpindlePanel();
         Layout feedRatePanel = m_Main.m_PluginMethods.onCreateFeedPanel();

         if (droPanel == null)
            droPanel = newDROPanels(minimalUi);

         // The user function panel is built before the jog panel because the jog panel shows it as
         // its SPECIAL card.
         if (useFuncPanel == null)
            useFuncPanel = newUserFuncPanel();

         if (jogPanel == null)
            jogPanel = newJogPanel(m_Main.m_MachController.getMachState(), useFuncPanel);

         if (spindlePanel == null)
            spindlePanel = newSpindlePanel();

         if (feedRatePanel == null)
            feedRatePanel = newFeedOverridePanel();

         // The spindle and feed panels are stacked vertically in one column.
         Layout eo = UWKit.newLayout("flowy,filly,gap 0");

         eo.add(spindlePanel);
         eo.add(feedRatePanel);
         
         CardLayout jogCards = UWKit.newCardLayout();

         jogCards.addCard("jogcard" , jogPanel);

         // The control row is DRO panel, spacer, jog cards, spacer, then the spindle and feed
         // column.
         mcontrol.add(droPanel,"center");
         mcontrol.add(UWKit.newLayout(),"gap 1 push");
          
         mcontrol.add(jogCards, "center");
          
         mcontrol.add(UWKit.newLayout(),"gap 1 push");
         mcontrol.add(eo, "center");


         // Starts null, so neither SIMU nor MACH is selected.
         m_SimuONVariable = new SimpleVariable(null);

         m_SimuONVariable.addObserver
         (
            new VariableObserver()
            {
               public void valueChanged(Variable v)
               {
                  Object val = v.getValue();

                  // The spindle parameter is switched off on every change of mode, including back
                  // to shutdown.
                  m_Main.m_MachController.getMachState().setParam(MachParam.SPINDLE_ON, false);

                  // Compared by reference: null requests SHUTDOWN, SIMU SIMULATION, MACH
                  // CONNECTED; for example deselecting SIMU writes null and shuts down.
                  if (val == null)          m_Main.requestConnectionStatus(ConnectionState.SHUTDOWN);
                  if (val == SIMU)          m_Main.requestConnectionStatus(ConnectionState.SIMULATION);
                  if (val == MACH)          m_Main.requestConnectionStatus(ConnectionState.CONNECTED);
               }
            }
         );

         Layout machControlButtons = m_Main.m_PluginMethods.onCreateMachControlButtons();

         // side holds "top" or "bot" and is used only by the minimal UI to swap cards.
         Variable side = new SimpleVariable("top");
         
         // Without plugin buttons the default row is built; setUpActions and the selection resets
         // below use the buttons created here.
         if (machControlButtons == null)
         {
            machControlButtons = UWKit.newLayout("nogrid,fill");

            // Allow user to swtich top/bot of the GUI

            if (minimalUi)
            {
               machControlButtons.add(UWKit.newLayout(),"gap 1 push");
               // The window toggle writes "bot" when selected and "top" otherwise.
               machControlButtons.add(UWKit.newToggleButton("windowtoggle",side,"","bot","top"),"");
            }

            // Quit button
            
            machControlButtons.add(UWKit.newLayout(),"gap 1 push");
            machControlButtons.add(m_QuitButton = UWKit.newButton("off_button", ""),"");
            
            // Save button

            machControlButtons.add(UWKit.newLayout(),"gap 1 push");
            machControlButtons.add(m_SaveButton = UWKit.newButton("push", "Save"),"growy");
            
            // Simu / Mach buttons
   
            machControlButtons.add(UWKit.newLayout(),"gap 1 push");
            // SIMU and MACH share m_SimuONVariable; each writes its token when selected and null
            // when deselected, so at most one is on.
            machControlButtons.add(m_SimuButton = UWKit.newToggleButton("button_green", m_SimuONVariable, "SIMU", SIMU, null));
            machControlButtons.add(m_MachButton = UWKit.newToggleButton("button_green", m_SimuONVariable, "MACH", MACH, null));
            machControlButtons.add(UWKit.newLayout(),"gap 1 push");
   
            // Coolant / Spindle status
   
            machControlButtons.add(m_CoolantButton = UWKit.newToggleButton("button_blue",
                   m_Main.m_MachController.getMachState().getVariable(MachParam.COOLANT_ON),"COOLANT",true,false));
   
            // COOLANT and SPINDLE are bound to their machine parameters, so pressing them sets the
            // parameter directly.
            machControlButtons.add(m_SpindleButton = UWKit.newToggleButton("button_blue",
                   m_Main.m_MachController.getMachState().getVariable(MachParam.SPINDLE_ON),"SPINDLE",true,false));
            machControlButtons.add(UWKit.newLayout(),"gap 1 push");

            // STEP, REVERSE, RUN, HOLD and STOP are bound to their own throwaway variables; the
            // state listener sets their selection and the actions from setUpActions do the work.
            machControlButtons.add(m_StepButton = UWKit.newToggleButton("button_white",
                  new SimpleVariable(false),
                  "STEP",true));

            machControlButtons.add(m_ReverseButton = UWKit.newToggleButton("button_white",
                  new SimpleVariable(false),
                  "REVERSE",true));

            machControlButtons.add(UWKit.newLayout(),"gap 1 push");

            // The M1 toggle writes PAUSE_AT_M1 directly.
            machControlButtons.add(UWKit.newToggleButton("button_M1",
                   m_Main.m_MachController.getMachState().getVariable(MachParam.PAUSE_AT_M1),
                   "",true,false));
            
            machControlButtons.add(UWKit.newLayout(),"gap 1 push");
   
            machControlButtons.add(m_RunButton = UWKit.newToggleButton("button_green",
                  new SimpleVariable(false),
                  "RUN",true));
            machControlButtons.add(m_HoldButton = UWKit.newToggleButton("button_yellow",
                  new SimpleVariable(false),
                  "HOLD",true));
            machControlButtons.add(m_StopButton = UWKit.newToggleButton("button_red",
                  new SimpleVariable(false),
                  "STOP",true));
  
            machControlButtons.add(UWKit.newLayout(),"gap 1 push");
         }
         
         Layout machControlPanel = m_Main.m_PluginMethods.onCreateMachControlsPanel();
         
         if (machControlPanel == null)
         {
            // The default control panel puts the status panel above the buttons, which sit on the
            // south side.
            machControlPanel = UWKit.newTitledLayout("Machining Control","nogrid,fill");
   
            machControlPanel.add(m_Main.m_StatusPanel.getLayout(),  "gapbottom 4,gaptop 4,growx,bottom");
            machControlPanel.add(machControlButtons,  "south");
         }
         
         // All state toggles start deselected; the state listener then mirrors the machine on each
         // change.
         m_RunButton.setSelected(false);
         m_HoldButton.setSelected(false);
         m_StopButton.setSelected(false);
         m_StepButton.setSelected(false);
         m_ReverseButton.setSelected(false);
         m_CoolantButton.setSelected(false);
         m_SpindleButton.setSelected(false);
         m_FeedOverrideButton.setSelected(false);
         
         CardLayout card = UWKit.newCardLayout();
         
         // The onscreen keyboard is given the card layout so it can switch to its "kbd" card.
         m_OnscreenKeyboard = new OnscreenKeyboard(card);
         
         // The minimal UI stacks machine views and machine controls as the cards "top" and "bot",
         // which the side toggle swaps. The other UIs show the machine views permanently, with a
         // "bot"/"kbd" card below.
         if (minimalUi)
         {
            // In the minimal UI, "top" holds the machine views, "bot" the machine controls and
            // "kbd" the keyboard, with the control panel always shown below.
            card.addCard("top", machineLayout);
            
            card.addCard("bot", mcontrol);
            card.addCard("kbd", m_OnscreenKeyboard.getLayout());

            m_Layout = UWKit.newLayout("flowy,fill,nogrid,insets 0");
         
            m_Layout.add(card,         "grow");
            m_Layout.add(machControlPanel,    "growx");
            
            side.addObserver
            (
               new Observer()
               {
                  public void valueChanged(Observable o)
                  {
                     // The card is selected by side's string value, "top" or "bot".
                     card.selectCard(side.getValue().toString());
                  }
               }
            );
         }
         else
         {
            // In the other UIs the machine views are always shown, and the card below switches
            // between the controls and the keyboard.
            Layout controls = UWKit.newLayout("flowy,fill,nogrid,insets 0");

            controls.add(mcontrol,       "growx,gapy 0");
            controls.add(machControlPanel,        "growx,gapy 0");

            card.addCard("bot", controls);
            card.addCard("kbd", m_OnscreenKeyboard.getLayout());
               
            m_Layout = UWKit.newLayout("flowy,fill,nogrid,insets 0");

            m_Layout.add(machineLayout,  "grow,gapy 0");
            m_Layout.add(card,           "center");
         }

         // Listeners are added only after the default control buttons exist.
         setUpActions();

         ParameterValidators.initValidators(m_Main.m_MachController);

         // Parameter 15297 is passed to AnimationScheduler.setAnimationFPS on each change.
         m_Main.m_MachController.getMachState().getVariable(15297).addObserver
         (
            new Observer()
            {
               public void valueChanged(Observable o)
               {
                  AnimationScheduler.setAnimationFPS
                     (m_Main.m_MachController.getMachState().getParamDouble(15297));
               }
            }
         );
         
         // MachState's recompile callback is pointed at the G-code editor's retrigCompile.
         m_Main.m_MachController.getMachState().setRecompileCallback
         (
            () -> m_Main.m_GCodeEditor.retrigCompile()
         );
         
         UWKit.setTextFieldCallback
         (
            field ->
            {
               // The onscreen keyboard opens only when ONSCREEN_KEYBOARD is on, and the status panel's text
               // field is cleared first.
               if (m_Main.m_MachController.getMachState().getParamBoolean(MachParam.ONSCREEN_KEYBOARD))
               {
                  // The status panel's text field is cleared before the keyboard opens on it.
                  if (field == Main.m_Main.m_StatusPanel.m_TextField)
                     field.setFieldText("");
   
                  m_OnscreenKeyboard.activateKeyabord(field);
               }
            }
         );
      }
      catch (Throwable ex)
      {
         ex.printStackTrace();
      }
   }

   //--------------------------------------------------------------------------
   // Return the layout
   //--------------------------------------------------------------------------

   public Layout getLayout()
   {
      // Null until the constructor reaches the layout step.
      return m_Layout;
   }

   //--------------------------------------------------------------------------
   // Do Homing action
   //--------------------------------------------------------------------------

   private void doHomeAction(final Button b, final int ...axis)
   {
      // Varargs lets one HOME action cover several axes; each DRO row passes only its own.
      HomeButtonLogic.doHomeAction(b, axis);
   }

   //--------------------------------------------------------------------------
   // Set up the state listener and the button actions
   //--------------------------------------------------------------------------

   private void setUpActions()
   {
      // Main calls this listener on each state change; it reports errors, drains toolpath progress
      // and mirrors the state in the buttons.
      m_Main.addChangeListener
      (
         new ChangeListener()
         {
            // isRunning holds the run state from the last non-loading call, so the pair detects
            // the edge from running to not running.
            boolean wasRunning = false;
            boolean isRunning = false;

            // Reused buffer that the progress queue fills, one value per axis.
            double[] m_Progress = new double[MachState.NUM_AXES];
            double spindleSpeed = -1;
            double feedRate = -1;

            public void stateChanged(Object trig)
            {
               // Read before the state, so that a macro started after the state was read is not
               // taken for one that has ended. The state is read before the error, so that the run
               // summary set as a run ends is shown before "Done.", not over it.
               boolean macroRunning = m_MacroRunning;
               MachiningState ms = m_Main.m_MachController.getMachiningState();
               String err = m_Main.m_MachController.getError();

               if (err != null)
               {
                  // With a file position, the editor marks it and the message gets ", on " and the
                  // position appended.
                  FilePos pos = m_Main.m_MachController.getErrorFilePos();

                  if (pos != null)
                  {
                     err += ", on "+pos;
                     m_Main.m_GCodeEditor.setError(pos);
                  }

                  Main.m_MainWindow.setButtonErrorAndBeep(err);
               }

               // The status panel is refreshed on every call, whatever the state.
               m_Main.m_StatusPanel.update();

               int len;

               // get fills m_Progress and returns a length; a negative result means the queue is
               // empty, and the loop drains every pending entry in one call.
               while ((len=m_Main.m_MachController.m_ProgressQueue.get(m_Progress)) >= 0)
               {
                  // In the case where the bit radius is zero get the value from the current tool

                  double radius = Math.abs(m_Main.m_ActualMachState.getParamDouble(MachParam.RADIUS_COMPENSATION));

                  // When the bit radius is zero, the value falls back to the tool-table entry of
                  // the current tool halved. Only tools 1..255 are looked up, and tool 3 reads
                  // entry 2, so 6.0 becomes 3.0.
                  if (radius == 0)
                  {
                     int t = m_Main.m_ActualMachState.getParamInt(MachParam.CURRENT_TOOL);
                     if (t > 0 && t <= 255)
                        radius = m_Main.m_ActualMachState.getParamDouble(MachParam.TOOL_CONFIG_DIAMETER_OFFSET,t-1)/2.0;
                  }

                  // The width flag passed to the display is true only when parameter 15340 is
                  // exactly 0.
                  boolean toolWidth = m_Main.m_ActualMachState.getParamDouble(15340) == 0;

                  // len > 0 is passed as a flag alongside the radius and the progress values.
                  m_Main.m_ToolpathDisplayPanel.updatePath(toolWidth, len > 0, radius, m_Progress);
               }

               // The current line is not moved while a compile is in progress.
               if (!m_Main.m_Compiler.isCompiling())
                  m_Main.m_GCodeEditor.setCurrentMachCode
                       (m_Main.m_MachController.getCurrentMachCodeFilePos());

               m_Main.m_GCodeEditor.setEnabled(ms);

               // During START_LOADING and LOADING the buttons, macro flag and run edge are left
               // untouched.
               if (ms != MachiningState.START_LOADING && ms != MachiningState.LOADING)
               {
                  if (!MachiningState.isRunState(ms))
                  {
                     if (macroRunning)
                     {
                        // Clearing the flag here keeps "Done." to one message per macro.
                        m_MacroRunning = false;
                        // One that ended with an error leaves the error on the status line.
                        if (m_Main.m_MachController.getRunError() == null)
                           setButtonErrorAndBeep("Done.");
                     }
                  }

                  // wasRunning and isRunning catch the edge from running to not running. Spindle
                  // (SPINDLE_ON) and coolant (COOLANT_ON) are switched off at that edge only when their
                  // auto-off flags AUTO_SPINDLE_OFF and AUTO_COOLANT_OFF are set.
                  wasRunning = isRunning;
                  isRunning  = MachiningState.isRunState(ms);

                  if (wasRunning && !isRunning)
                  {
                     MachState s = m_Main.m_MachController.getMachState();
                     if (s.getParamBoolean(MachParam.SPINDLE_ON) &&
                         s.getParamBoolean(MachParam.AUTO_SPINDLE_OFF))
                     {
                        s.setParam(MachParam.SPINDLE_ON, false);
                     }

                     if (s.getParamBoolean(MachParam.COOLANT_ON) &&
                         s.getParamBoolean(MachParam.AUTO_COOLANT_OFF))
                     {
                        s.setParam(MachParam.COOLANT_ON, false);
                     }
                  }

                  // Each state toggle mirrors the controller, so its selection does not depend on
                  // what the operator pressed.
                  m_RunButton  .setSelected(MachiningState.isRunState(ms));
                  m_HoldButton .setSelected(MachiningState.isHoldState(ms));
                  m_StopButton .setSelected(MachiningState.isStopState(ms));
                  m_StepButton .setSelected(m_Main.m_MachController.getSingleStepMode());
                  m_ReverseButton.setSelected(m_Main.m_MachController.getRunReverse());
                  
                  // Override, spindle and coolant are read from m_ActualMachState, not from the
                  // MachState that the toggles write.
                  m_FeedOverrideButton .setSelected(m_Main.m_ActualMachState.getParamBoolean(MachParam.FEED_OVERRIDE_ON));
               
                  m_SpindleButton .setSelected(m_Main.m_ActualMachState.getParamBoolean(MachParam.SPINDLE_ON));
                  
                  m_CoolantButton .setSelected(m_Main.m_ActualMachState.getParamBoolean(MachParam.COOLANT_ON));

                  m_Main.m_GCodeEditor.enableButtons();
               }
            }
         }
      );

      // Quit and Save go through ButtonAction, so their runtime exceptions appear in the status
      // bar.
      m_QuitButton.addActionListener
      (
         new ButtonAction()
         {
            public void onActionDo()
            {
                m_Main.tryToQuit();
            }
         }
      );

      m_SaveButton.addActionListener
      (
         new ButtonAction()
         {
            public void onActionDo()
            {
                saveAll();
            }
         }
      );

      UserActions action = m_Main.m_Actions;

      // The run button carries both the auto-run action, added with the extra argument 10, and the
      // run action.
      m_RunButton  .addActionListener(action.m_Action_AUTO_RUN,10);
      m_RunButton  .addActionListener(action.m_Action_RUN);
      m_HoldButton .addActionListener(action.m_Action_HOLD);
      m_StopButton .addActionListener(action.m_Action_STOP);
      m_ReverseButton.addActionListener(action.m_Action_REVERSE);
      m_StepButton .addActionListener(action.m_Action_STEP);
   }

   //--------------------------------------------------------------------------
   // Save everything
   //--------------------------------------------------------------------------

   public void saveAll()
   {
      // Nothing is saved unless the operator chooses Yes; Cancel or closing the dialog does
      // nothing.
      UWKit.showConfirmDialog
               (
                  "Save configuration", "<b>Are you sure you want to " +
                  "Save the congiguration?</b><br>", "Yes", null, "Cancel",
                  new DialogCallback()
                  {
                     public void onClose(DialogCallback.DialogOptions option)
                     {
                        if (option == DialogCallback.DialogOptions.YES)
                           doSaveAll();
                     }
                  }
               );
   }

   //--------------------------------------------------------------------------
   // Save all the configuration and parameters
   //--------------------------------------------------------------------------

   private void doSaveAll()
   {
      try
      {
         // The split position and window position and size are read before saving, from the live
         // window.
         int sp    = m_Main.m_Split.getSplit();
         
         Point p   = Main.m_Window.getLocationOnScreen();
         Dimension d = Main.m_Window.getSize();
         
         // Example: m_Old_UI_SIZE starts at 0, so the first save with parameter 15298 set to 1
         // stores a 0 x 0 size and split 0; a second save with the same value stores the real
         // size.
         int UI_SIZE     = m_Main.m_MachController.m_MachState.getParamInt(15298);
         
         if (m_Old_UI_SIZE != UI_SIZE)
         {
            d = new Dimension(0, 0);

            m_Old_UI_SIZE = UI_SIZE;

            sp = 0;
         }
            
         // Window state goes into parameters WINDOW_SPLIT..WINDOW_HEIGHT before saveState(), so it is written to
         // the config file along with everything else.
         m_Main.m_MachController.m_MachState.setParam(MachParam.WINDOW_SPLIT, sp);
         m_Main.m_MachController.m_MachState.setParam(MachParam.WINDOW_POS_X, p.x);
         m_Main.m_MachController.m_MachState.setParam(MachParam.WINDOW_POS_Y, p.y);
         m_Main.m_MachController.m_MachState.setParam(MachParam.WINDOW_WIDTH, d.width);
         m_Main.m_MachController.m_MachState.setParam(MachParam.WINDOW_HEIGHT, d.height);

         System.out.println("SAVED WINDOW SIZE "+d.width+" x "+d.height);
         // saveState runs after the window parameters are set, so they reach the config file.
         saveState();

         setButtonErrorNoBeep("Machine parameters and state saved");

         // On Android the saved config is also copied to the file system.
         if (Main.isAndroid()) ConfigSaveOnAndroid.saveConfigToFileSystem(m_Main);
      }
      catch (Exception ex)
      {
         ex.printStackTrace();

         System.out.println("Save failed with exception "+ex.getClass().getSimpleName()+" "+ex.getMessage());

         setButtonErrorAndBeep
                  ("Save failed with exception "+ex.getClass().getSimpleName()+" "+ex.getMessage());
      }

      // Plugins are saved even if the main save failed; each has its own try, so one failure does
      // not stop the rest, and each failure replaces the status message.
      for (Plugin plugin : m_Main.m_PluginManager.getPlugins())
      {
         try
         {
            plugin.onSave(m_Main.m_PluginManager.getPluginDataFilePath(plugin));
         }
         catch (Exception ex)
         {
            ex.printStackTrace();

            String plugin_name = m_Main.m_PluginManager.getPluginName(plugin);
            System.out.println("Save for plugin '" + plugin_name + "' " +
             "failed with exception "+ex.getClass().getSimpleName()+" "+ex.getMessage());

            setButtonErrorAndBeep("Save for plugin '" + plugin_name + "' failed" +
                     " with exception "+ex.getClass().getSimpleName()+" "+ex.getMessage());
         }
      }
   }

   //--------------------------------------------------------------------------
   // Go to the safe Z axis position
   //--------------------------------------------------------------------------

   public void gotoSafeZ()
   {
      // Nothing is moved without a connection.
      if (!m_Main.checkConnected()) return;

      MachState s = m_Main.m_MachController.getMachState();

      // A NaN in SAFE_Z means no safe Z height is set.
      if (Double.isNaN(m_Main.m_MachController.getMachState().getParamDouble(MachParam.SAFE_Z)))
      {
         Main.m_MainWindow.setButtonErrorAndBeep("Safe Z not set");
         return;
      }

      // The Z target is the safe height times the per-axis factor (MOTOR_STEP_RATIO_OFFSET, 2), truncated
      // toward zero by the int cast. For example, 1.2345 times 1000 gives 1234.
      m_Main.m_MachController.m_MotorController.setMpgTarget
      (
         2,
         (int)(s.getParamDouble(MachParam.SAFE_Z)*
               s.getParamDouble(MachParam.MOTOR_STEP_RATIO_OFFSET,2)), Integer.MAX_VALUE
      );
   }
   
   /**
    * Moves X and Y to the local origin: local (0, 0, 0) is converted to axis coordinates and each
    * target is scaled by that axis's MOTOR_STEP_RATIO_OFFSET, then truncated.
    */
   public void gotoXYOrigin()
   {
      if (!m_Main.checkConnected()) return;

      MachState s = m_Main.m_MachController.getMachState();
      
      // Z is included only for the conversion; its result is not sent, so Z does not move.
      double[] pos = new double[]{0.0, 0.0, 0.0};
      
      pos = m_Main.m_MachController.getMachState().localToAxis(pos);


      // Go to the local origin of the X and Y axes

      
      m_Main.m_MachController.m_MotorController.setMpgTarget
      (
         0,
         (int)(pos[0]*
               s.getParamDouble(MachParam.MOTOR_STEP_RATIO_OFFSET,0)), Integer.MAX_VALUE
      );

      // Example: a Y axis position of 12.5 with a factor of 400 sends 5000 as target for axis 1.
      m_Main.m_MachController.m_MotorController.setMpgTarget
      (
         1,
         (int)(pos[1]*
               s.getParamDouble(MachParam.MOTOR_STEP_RATIO_OFFSET,1)), Integer.MAX_VALUE
      );
   }

   //--------------------------------------------------------------------------
   // Button action that reports exceptions in the status bar
   //--------------------------------------------------------------------------

   private abstract class ButtonAction implements ActionListener
   {
      /**
       * Runs onActionDo and shows any exception's message in the status bar with a beep;
       * onActionDo declares no checked exceptions, so only runtime exceptions reach this catch.
       */
      public void onAction()
      {
         try
         {
            onActionDo();
         }
         catch (Exception ex)
         {
            setButtonErrorAndBeep(ex.getMessage());
         }
      }

      /**
       * Subclasses put the button's work here instead of in onAction.
       */
      abstract void onActionDo();
   }
}
