/*
 * Builds the machine setup screen: a row of toggle buttons above a card layout, where each card is
 * a sub panel of widgets bound to machine parameters held in MachState. Editing a field writes its
 * parameter, and parameter changes reach the widgets through observers. Two actions do more than
 * plain binding. Port auto-detection polls the serial port list on the event thread while an
 * information dialog is open. Firmware update reads an Intel HEX image, passes it to an updater on
 * a worker thread and shows progress in a dialog through a shared variable. newMachineSetupPanel
 * is one of two public methods, with getLanguages, and it calls each of the other panel builders
 * once.
 */
package obladex;

import com.obladex.gcode.MachParam;
import com.obladex.plugin.ConnectionState;
import com.obladex.uwk.DialogCallback;
import com.obladex.uwk.SimpleVariable;
import com.obladex.uwk.UWKit;
import com.obladex.uwk.Variable;
import com.obladex.uwk.VariableObserver;
import com.obladex.uwk.widgets.Button;
import com.obladex.uwk.widgets.CardLayout;
import com.obladex.uwk.widgets.ComboBox;
import com.obladex.uwk.widgets.FileDialogCallback;
import com.obladex.uwk.widgets.Label;
import com.obladex.uwk.widgets.Layout;
import com.obladex.uwk.widgets.TabbedLayout;
import com.obladex.uwk.widgets.TextField;
import com.obladex.uwk.widgets.ToggleButton;

import diolanupdater.MemoryImage;
import diolanupdater.UpdateFirmware;

import obladex.gcode.Interpreter;
import obladex.gcode.MachState;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import purejavacomm.CommPortIdentifier;

import swing.SwingWidgetFactory;

import brivatro.firmwares.Firmwares;

public class MachineSetupPanel {

    
    /**
     * Finds the motor controller port by having the user unplug and replug it. A poller queued on
     * the event thread compares each port list with the one before it, and the first name missing
     * from the earlier list becomes the candidate. After the dialog returns, either a not-detected
     * notice is shown or, on YES, the name is written to parameter 15302, the same parameter the
     * Port text field in newMachineSetupPanel edits.
     */
    private static void autoDetectPort( final MachState state) {
      // A one-element array, so the anonymous poller and the dialog callback, which can capture
      // only effectively final locals, can both write and read the found name.
      final String[] detectedPort = new String[] { null };
      // Set once showInformationDialog below has returned; the port is taken only up to then, so
      // the poller stops at its next run.
      final boolean[] dialogClosed = new boolean[] { false };
      // Polls the port list until a port appears that was not there on the previous pass
      UWKit.m_Factory.scheduleInEDT(new Runnable() {
          // The port list seen on the previous poll. It is null until the first run, which only
          // records the baseline, so a port already present when the dialog opens is never
          // reported.
          LinkedList<String> m_PreviousPorts = null; 
          public void run() {
              if (dialogClosed[0])
                  return;
              Enumeration ports =  CommPortIdentifier.getPortIdentifiers();
              LinkedList<String> currentPorts = new LinkedList<String>();
              while (ports.hasMoreElements()) {
                String name = ((CommPortIdentifier) ports.nextElement()).getName();
                // Names beginning with "cu." are left out of both the current and the previous
                // lists, so they are never reported as new.
                if (name.startsWith("cu."))
                    continue;
                currentPorts.add(name);
              }
              // Example: the baseline is [COM3, COM5]. Unplugging gives [COM3], which finds
              // nothing new and becomes the next baseline. Replugging gives [COM3, COM5], and COM5
              // is reported.
              if (m_PreviousPorts != null) {
                for (String name : currentPorts) {
                  if (m_PreviousPorts.contains(name) == false) {
                    detectedPort[0] = name;
                    // Closing the information dialog ends the wait below with detectedPort[0]
                    // already set.
                    UWKit.closeDialog();
                    return;
                  }
                }   
              }
              m_PreviousPorts = currentPorts;
              // Re-queues itself on the event thread for the next poll until a new port is found
              // or the port can no longer be taken.
              UWKit.m_Factory.scheduleInEDT(this);
          }});
      UWKit.showInformationDialog("Auto Detect Port",
          "<b>Un-plug and re-plug the motor controller USB cable now.</b>",
          null, null, "Cancel", null);
      dialogClosed[0] = true;
      
      // A null name means the dialog was closed by Cancel before the poller saw a new port.
      if (detectedPort[0] == null)
        UWKit.showConfirmDialog("Port Not Detected", 
            "<b>No motor controller found!</b>", "OK", null, null, null);
      else
        UWKit.showConfirmDialog("Port Detected", 
            "<b>Found motor controller port '"+detectedPort[0]+
            "', do you want to use it?</b>", "Yes", null, "Cancel",
            new DialogCallback() {
              // Only an explicit YES stores the port; any other way of closing leaves the
              // parameter as it was.
              public void onClose(DialogOptions option) {
                if (option == DialogOptions.YES)
                  state.setParam(15302, detectedPort[0]);
              }});
    }
        
    /**
     * Opens a file chooser and hands the chosen file to updateFirmwareFromStream. A null
     * selection, from a dismissed chooser, does nothing. Failures to open the file, such as
     * FileNotFoundException, are shown on the main window's error button instead of being thrown.
     */
    private static void updateFirmwareFromFile() {
      UWKit.showFileDialog("", false, new FileDialogCallback() {
          public void onFileSelected(String file) {
            try {
              if (file != null)
                updateFirmwareFromStream(new FileInputStream(file));
            } catch (Exception e) {
              Main.m_MainWindow.setButtonErrorAndBeep("Could not read the firmware ("+e.getClass().getSimpleName()+").");
            }
          }});
    }
    
    /**
     * Reads the whole image before any device work. If reading throws, the outer catch reports it
     * and no dialog appears. Then a worker thread runs the update while this thread shows an
     * information dialog whose text is bound to status. The worker writes progress messages into
     * status on the event thread and closes the dialog there two seconds after the updater returns
     * or throws.
     */
    private static void updateFirmwareFromStream(InputStream stream) {
      try {
        final MemoryImage image = new MemoryImage();
        // try-with-resources on an existing variable closes the stream as soon as reading ends,
        // including when reading throws, so the stream is closed before the worker starts.
        try (stream) {
          image.readIntelHex(stream, (byte)0xff, true);
        }
        // Shared by the worker and the dialog: the dialog shows the current value, so each
        // setValue changes the text on screen.
        final SimpleVariable status = new SimpleVariable("TOAD4 firmware update initiated");
        try {
          new Thread(() -> {
            try {
              UpdateFirmware updater = new UpdateFirmware();
              try {
                // Each progress message goes to standard output and, via the event thread, into
                // status. The numeric progress argument is not used here.
                updater.updateFirmware((short) 0x1d50, (short) 0x6020, image,
                    2048, 32704, (message, progress) -> {
                      System.out.println("Progress:" + message);
                      UWKit.m_Factory.scheduleInEDT(() -> {
                        status.setValue(message);
                      });
                    });
              } catch (FileNotFoundException e) {
                // A FileNotFoundException from the updater is taken to mean the device was not
                // found. Its text replaces the dialog message and is also flagged on the main
                // window.
                String txt = "Could not find the TOAD4+ device.";
                status.setValue(txt);
                Main.m_MainWindow.setButtonErrorAndBeep(txt);
              } catch (Exception e) {
                // Other failures only flag the main window; the dialog keeps its last message
                // until it is closed below.
                Main.m_MainWindow.setButtonErrorAndBeep("Update failed with ("+e.getClass().getSimpleName()+").");
              }
              // The pause keeps the final message readable. Success and every failure caught above
              // all reach this point.
              Thread.sleep(2000);
              // closeDialog is queued on the event thread, and closing the dialog ends the
              // showInformationDialog call made below.
              UWKit.m_Factory.scheduleInEDT(() -> {
                UWKit.closeDialog();
              });
            } catch (Exception e) {
              e.printStackTrace();
            }
          }).start();
        } catch (Exception e) {
          e.printStackTrace();
        }
        status.setValue("Preparing to update TOAD4+ firmware");
        // This call returns when the dialog closes, which the worker brings about once the update
        // has ended.
        UWKit.showInformationDialog("Firmware update", status, null, null, null, null);
      } catch (Exception e) {
        Main.m_MainWindow.setButtonErrorAndBeep("Could not read the firmware ("+e.getClass().getSimpleName()+").");
      }
    }
    
    /**
     * Accepts a locale directory name only if it is non-empty, starts with a Java identifier start
     * character and has only identifier part characters after that. For example "en_US" and
     * "Deutsch" pass, while "zh-CN" fails on '-' and "1x" fails on its first character.
     */
    private static final boolean isValidJavaIdentifier(String string) {
      if (string == null || string.length() == 0) 
        return false;
      char[] c = string.toCharArray();
      if (!Character.isJavaIdentifierStart(c[0]))
        return false;
      for (int i = 1; i< c.length ; i++)
        if (!Character.isJavaIdentifierPart(c[i])) 
          return false;
      return true;
    }
    
    /**
     * Returns names for the language combo box: the three built-in names first, then each
     * subdirectory of the locales folder under the home directory whose name passes
     * isValidJavaIdentifier and that holds strings.properties. A built-in name that also has such
     * a directory is removed from the front and appears among the directories. With html true, the
     * directory entries are wrapped as italic HTML for display. newMachineSetupPanel calls this
     * with true and with false to get display names and stored values at matching indices.
     */
    public static Object[] getLanguages(Main main, boolean html) {
      List<String> directories = new LinkedList<String>();
      List<String> list = new LinkedList<String>();
      list.add("English");
      list.add("Dutch");
      list.add("Russian");
      // File.list returns null when the locales folder is missing or cannot be read; then only the
      // three built-in names are returned.
      String [] localeNames = new File(Main.m_HomeDir + "locales" + File.separator).list();
      if (localeNames != null) {
        for (int i = 0 ; i < localeNames.length ; i++) {
          if (isValidJavaIdentifier(localeNames[i]) && 
              (new File(Main.m_HomeDir + 
                  "locales" + File.separator + 
                  localeNames[i] + File.separator + 
                  "strings.properties")).exists()) {
            String name = localeNames[i];
            // Example: directories "Dutch" and "Polish" give English, Russian, Dutch, Polish, with
            // the directories in the order File.list returns them. With html true they read
            // "<html><i>Dutch</i></html>" and so on. The removal compares the plain name before it
            // is wrapped.
            if (list.contains(name))
              list.remove(name);
            if (html)
              name = "<html><i>"+name+"</i></html>"; 
            directories.add(name);
          }
        }
      }
      list.addAll(directories);
      return list.toArray(new String[0]);
    }
    
    /**
     * Adds an On and an Off toggle button that share onOff and set it to true and false. Both are
     * enabled or disabled whenever enabled changes; enabled must hold a Boolean, because the
     * observer casts its value.
     */
    private static void addOnOffButtons(Layout layout, final SimpleVariable enabled, SimpleVariable onOff) {
      final ToggleButton onOption = UWKit.newToggleButton("onoff", onOff, "On", true);
      final ToggleButton offOption = UWKit.newToggleButton("onoff", onOff, "Off", false);
      layout.add(onOption, "split");
      layout.add(offOption, "wrap");
      enabled.addObserver(observable -> {
            boolean value = ((Boolean)enabled.getValue()).booleanValue();
            onOption.setEnabled(value);
            offOption.setEnabled(value);
          });
    }
    
    
    private static Layout createIOSetupPanel(final Main main, MachState state) {
      
      final SimpleVariable override = main.m_MachController.getOutputOverrideOn();
      // Turning the override on asks for confirmation, and any answer but YES sets it back to
      // false. That reset notifies this observer again, but only TRUE opens the dialog, so it does
      // not repeat.
      override.addObserver(observable -> {
            if (override.getValue().equals(Boolean.TRUE))
              UWKit.showConfirmDialog("Confirm Manual Override", 
                  "<b>Are you sure you want to Enable Manul Override ?</b><br><br>" +
                  "Manual override may be <u>hazardous to equipment and personel</u>! <br>", "Yes", null, "Cancel",
                  new DialogCallback() {
                    public void onClose(DialogOptions option) {
                      if (option != DialogOptions.YES)
                        override.setValue(false);
                    }});
          });
      
      main.m_MachController.getSpindleForwardOverride();
      main.m_MachController.getSpindleReverseOverride();
      main.m_MachController.getCoolantOverride();
      main.m_MachController.getSpindleSpeedOverride();
      
      // Each calibration row pairs a Low or High spindle rpm with a DAC percentage, as the labels
      // show; the four numeric parameters are edited directly.
      Layout sub1 = UWKit.newTitledLayout("Spindle Speed Calibration", "");
      Layout sub2 = UWKit.newTitledLayout("Spindle Speed Limits", "");
      sub1.add(UWKit.newLabel("Low:"), "align right");
      sub1.add(UWKit.newTextField(state.getNumericVariable(15359), 16.0, 7, new SimpleVariable("0"), null));
      sub1.add(UWKit.newLabel("rpm"), "align left");
      sub1.add(UWKit.newLabel("@DAC:"), "align right");
      sub1.add(UWKit.newTextField(state.getNumericVariable(15357), 16.0, 7, new SimpleVariable("0"), null));
      sub1.add(UWKit.newLabel("%"), "align left,wrap");
      
      sub1.add(UWKit.newLabel("High:"), "align right");
      sub1.add(UWKit.newTextField(state.getNumericVariable(15360), 16.0, 7, new SimpleVariable("0"), null));
      sub1.add(UWKit.newLabel("rpm"), "align left");
      sub1.add(UWKit.newLabel("@DAC:"), "align right");
      sub1.add(UWKit.newTextField(state.getNumericVariable(15358), 16.0, 7, new SimpleVariable("0"), null));
      sub1.add(UWKit.newLabel("%"), "align left,wrap");
    
      sub2.add(UWKit.newLabel("Min:"), "align right");
      sub2.add(UWKit.newTextField(state.getNumericVariable(MachParam.SPINDLE_SPEED_MIN), 16.0, 7, new SimpleVariable("0"), null));
      sub2.add(UWKit.newLabel("rpm"), "align left, wrap");
    
      sub2.add(UWKit.newLabel("Max:"), "align right");
      sub2.add(UWKit.newTextField(state.getNumericVariable(MachParam.SPINDLE_SPEED_MAX), 16.0, 7, new SimpleVariable("0"), null));
      sub2.add(UWKit.newLabel("rpm"), "align left, wrap");

      
      Layout sub4 = UWKit.newTitledLayout("Probe Input","filly");

      sub4.add(UWKit.newLabel("Polarity:"), "align right");
      sub4.add(UWKit.newComboBox(
         state.getVariable(MachParam.PROBE_POLARITY),
         "Active = 0 ", false,
         "Active = 1 ", true), "wrap");

      // An empty label fills the caption column, so the LED and its caption line up under the
      // combo box.
      sub4.add(UWKit.newLabel(""), "align right");
      
      Label probe = UWKit.newLabel("Probe");
      // The LED takes its state from this lambda, which asks the motor controller for the probe
      // input instead of reading a machine parameter.
      IndicatorLed led2 = new IndicatorLed(IndicatorLed.Color.GREEN, 
          () -> { return  main.m_MachController.getMotorController().getProbeInputAsserted(); });
      sub4.add(led2.getWidget(), "split,w 16:16:16,h 16:16:16");
      sub4.add(probe, "wrap");
      
      sub4.add(UWKit.newLabel(""), "pushy,skip 2,span 10,bottom");
      
      // Two columns: calibration and speed limits stacked on the left, the probe box on the right.
      Layout sub5 = UWKit.newLayout("flowx,filly");

      Layout sub5_1 = UWKit.newLayout("flowy");
      Layout sub5_2 = UWKit.newLayout("flowy");

          
      sub5_1.add(sub1, "grow");
      sub5_1.add(sub2, "grow");
      
      sub5_2.add(sub4, "grow");

      sub5.add(sub5_1, "growy");
      sub5.add(sub5_2, "growy");

      return sub5;
    }
    
    /**
     * Builds the Options card in three columns. It holds G-code mode check boxes, auto spindle and
     * coolant off, per-axis auto zero, screen, shutdown, keyboard and export settings, and the
     * cutter radius compensation join choice with a picture of the selected join.
     */
    private static Layout newOptionsPanel(MachState state) {
      Layout options1 = UWKit.newTitledLayout("G-code options");
      options1.add(UWKit.newCheckBox(state.getVariable(MachParam.INCREMENTAL_IJK_MODE), "Incremental IJK", true, false), "wrap");
      options1.add(UWKit.newCheckBox(state.getVariable(MachParam.INCREMENTAL_XYZ_MODE), "Incremental XYZ", true, false), "wrap");
      options1.add(UWKit.newCheckBox(state.getVariable(MachParam.P_WORD_IN_MSEC), "G4 P word in msec", true, false), "wrap");
      
      
      Layout options3 = UWKit.newTitledLayout("G41/G42 code options");
      options3.add(UWKit.newRadioButton(state.getVariable(MachParam.RADIUS_COMPENSATION_MITER_JOIN), "Miter join,", true), "");
      options3.add(UWKit.newLabel("limit"), "");
      final TextField limit;
      // limit is held in a final local so the join observer below can enable and disable it.
      options3.add(limit = UWKit.newTextField(state.getVariable(MachParam.RADIUS_COMPENSATION_MITER_JOIN_LIMIT_PERCENTAGE), 16.0, 5, new SimpleVariable("0.0"), null), "");
      options3.add(UWKit.newLabel("% of tool diameter"), "wrap");
      options3.add(UWKit.newRadioButton(state.getVariable(MachParam.RADIUS_COMPENSATION_MITER_JOIN), "Round join", false), "top");
      
      final CardLayout animation = UWKit.newCardLayout();
      animation.addCard("true", UWKit.newPicture("miter-join.png"));
      animation.addCard("false", UWKit.newPicture("round-join.png"));
      
      // RADIUS_COMPENSATION_MITER_JOIN is true for miter join and false for round join, matching the radio button values
      // above. The limit field applies to miter joins only. Boolean.toString gives "true" or
      // "false", the card names added above.
      state.getVariable(MachParam.RADIUS_COMPENSATION_MITER_JOIN).addObserver(observable -> {
            Boolean useMiter = (Boolean)((Variable) observable).getValue();
            limit.setEnabled(useMiter);
            animation.selectCard(useMiter.toString());
          });
    
      Layout auto = UWKit.newTitledLayout("Auto functions", "flowx");
      auto.add(UWKit.newCheckBox(state.getVariable(MachParam.AUTO_SPINDLE_OFF), "Auto SPINDLE OFF", true, false), "growx,wrap");
      auto.add(UWKit.newCheckBox(state.getVariable(MachParam.AUTO_COOLANT_OFF), "Auto COOLANT OFF", true, false), "growx,wrap");

      Layout zero = UWKit.newTitledLayout("ZERO DRO on RUN","flowy");
      // One check box per axis index 0 to 5, each bound to that index of MOTOR_AUTO_ZERO_OFFSET
      // and labelled with the letter from Interpreter.getAxisLetter.
      for (int i = 0; i < 6; i++)
        zero.add(UWKit.newCheckBox(state.getVariable(MachParam.MOTOR_AUTO_ZERO_OFFSET,i),
            Interpreter.getAxisLetter(i)+"-axis auto zero", true, false), "growx");
      options3.add(animation, "span 3, center");
      Layout exports = UWKit.newLayout("flowx,filly");
      Layout exports1 = UWKit.newTitledLayout("Export (Import) settings");
      exports.add(exports1,  "growy");

      exports1.add(UWKit.newLabel("File format:"), "align right");
      // Combo boxes take label and value pairs: "CSV" stores ".csv" and "TEXT" stores ".txt" in
      // parameter 15350.
      exports1.add(UWKit.newComboBox(state.getVariable(15350),"CSV",".csv","TEXT",".txt"), "wrap");

      exports1.add(UWKit.newLabel("Number format:"), "align right");
      exports1.add(UWKit.newTextField(state.getVariable(15351),16.0,7), "wrap");

      exports1.add(UWKit.newLabel("Item Separator:"), "align right");
      exports1.add(UWKit.newComboBox(state.getVariable(15352),",",",",";",";"), "wrap");

      Layout screen = UWKit.newTitledLayout("Screen");

      screen.add(UWKit.newLabel("Window:"), "align right");
      // Each label maps to one of the MachParam full screen mode constants, and the Layout combo
      // below maps its labels to 0, 1 and 2.
      screen.add(UWKit.newComboBox(state.getVariable(MachParam.FULLSCREEN_MODE),"Standard", MachParam.FullScreenMode_None,"No Title Bar", MachParam.FullScreenMode_Undecorated,"Fullscreen", MachParam.FullScreenMode_Full), "wrap,width 120!");
      
      screen.add(UWKit.newLabel("Layout:"), "align right");
      screen.add(UWKit.newComboBox(state.getVariable(15298),"Standard", 0,"Compact", 1,"Minimal", 2), "wrap,width 120!");

      Layout autoShutdown = UWKit.newTitledLayout("Shutdown");
      autoShutdown.add(UWKit.newCheckBox(state.getVariable(MachParam.SHUTDOWN_ON_QUIT), "Shutdown on Quit"), "");
      
      Layout keyboard = UWKit.newTitledLayout("On-Screen Keyboard");
      keyboard.add(UWKit.newCheckBox(state.getVariable(MachParam.ONSCREEN_KEYBOARD), "Enable Keyboard"), "wrap");
      keyboard.add(UWKit.newCheckBox(state.getVariable(15356), "Sound on Click"), "");
      
      // Copies the Sound on Click setting into the global click sound flag of SwingWidgetFactory
      // whenever it changes; only the value Boolean.TRUE turns the sound on.
      state.getVariable(15356).addObserver(observable ->
            SwingWidgetFactory.m_EnableClickSound = ((SimpleVariable) observable).getValue() ==
                Boolean.TRUE);
      
      Layout c1 = UWKit.newLayout("flowx,filly");

      Layout c3 = UWKit.newLayout("flowy");
      Layout c4 = UWKit.newLayout("flowy");
      Layout c5 = UWKit.newLayout("flowy");
      
      c3.add(options1,  "grow");
      c3.add(auto,      "grow");
      c3.add(zero,      "grow,wrap");
      
      c4.add(screen, "grow");
      c4.add(autoShutdown,       "grow");
      c4.add(keyboard,       "grow");
      c4.add(exports,   "grow");
      
      c5.add(options3, "grow");
      
      c1.add(c3, "growy");
      c1.add(c4, "growy");
      c1.add(c5, "growy");
      
      return c1;
    }
    
  /**
   * Builds the Motion card. The velocity, acceleration, jerk and tolerance fields use scaled
   * variables shown with the DRO format, next to labels bound to the unit variables from
   * MachState. The small arc limit is a plain percentage, and the update period is shown in
   * milliseconds.
   */
  private static Layout newMotionPanel(MachState state) {

    Variable speedUnit = state.getSpeedUnit();
    Variable accelUnit = state.getAccelUnit();
    Variable jerkUnit = state.getJerkUnit();
    Variable lengthUnit = state.getLengthUnit();

    Layout motionLimitsLayout = UWKit.newTitledLayout("Motion Limits");
    Layout motorUpdateLayout = UWKit.newTitledLayout("Motor Update");
    Layout arcLayout = UWKit.newTitledLayout("Arc Interpolation");

    motionLimitsLayout.add(UWKit.newLabel("Max Velocity:"), "align right");
    motionLimitsLayout.add(UWKit.newTextField(state.getScaledVariable(
        MachParam.MAX_VELOCITY), 16.0, 7, state.getDroFormatVariable(), null));
    motionLimitsLayout.add(UWKit.newLabel(speedUnit), "wrap");

    motionLimitsLayout.add(UWKit.newLabel("Max Acceleration:"), "align right");
    motionLimitsLayout.add(UWKit.newTextField(state.getScaledVariable(
        MachParam.MAX_ACCELERATION), 16.0, 7, state.getDroFormatVariable(), null));
    motionLimitsLayout.add(UWKit.newLabel(accelUnit),"wrap"); 
    
    motionLimitsLayout.add(UWKit.newLabel("Max Jerk:"), "align right");
    motionLimitsLayout.add(UWKit.newTextField(state.getScaledVariable(
        MachParam.MAX_JERK), 16.0, 7, state.getDroFormatVariable(), null));
    motionLimitsLayout.add(UWKit.newLabel(jerkUnit), "wrap"); 
    
    motionLimitsLayout.add(UWKit.newLabel("Path tolerance:"), "align right");
    motionLimitsLayout.add(UWKit.newTextField(state.getScaledVariable(
        MachParam.PATH_TOLERANCE), 16.0, 7, state.getDroFormatVariable(), null));
    motionLimitsLayout.add(UWKit.newLabel(lengthUnit), "");
    
    arcLayout.add(UWKit.newLabel("Arc accuracy:"), "align right");
    arcLayout.add(UWKit.newTextField(state.getScaledVariable(
        MachParam.ARC_TOLERANCE), 16.0, 7, new SimpleVariable("0.000"), null), "");
    arcLayout.add(UWKit.newLabel(lengthUnit), "wrap");

    arcLayout.add(UWKit.newLabel("Small arc limit:"), "align right");
    arcLayout.add(UWKit.newTextField(state.getVariable(
        MachParam.RADIUS_COMPENSATION_SMALL_ARC_LIMIT_PERCENTAGE), 16.0, 7, new SimpleVariable("0.0"), null), "");
    arcLayout.add(UWKit.newLabel("% of tool diameter"), "wrap");

    arcLayout.add(UWKit.newCheckBox(state.getVariable(MachParam.USE_NEW_ARC_INTERPOLATOR), "Experimental Interpolation"), "skip,span 2,wrap");

    motorUpdateLayout.add(UWKit.newLabel("Update Period:"), "align right");
    // The field shows the cycle time multiplied by 1000, so a stored 0.004 reads as 4.0 next to
    // the msec label.
    motorUpdateLayout.add(UWKit.newTextField(UWKit.multiply(state.getNumericVariable(
        MachParam.CYCLE_TIME), 1000.0), 16.0, 7, new SimpleVariable("0.0"), null));
    motorUpdateLayout.add(UWKit.newLabel("msec"), "");
    
    Layout c1 = UWKit.newLayout("flowx,filly");
    
    Layout c2 = UWKit.newLayout("flowy");
    Layout c3 = UWKit.newLayout("flowy");

    c1.add(c2, "growy");
    c1.add(c3, "growy");
    
    c2.add(motionLimitsLayout,  "grow");
    c2.add(motorUpdateLayout,   "grow");
    
    c3.add(arcLayout,    "grow");

    
    return c1;
  }

    /**
     * Splits a path into at most max display chunks of up to limit2 characters each. It breaks
     * just before a separator found at index limit1 or later, so that separator starts the next
     * chunk. If more than max chunks arise, the oldest is dropped and the new first chunk gets a
     * two-ellipsis prefix, which keeps the tail of the path. An empty string gives an empty array.
     * Example with '/' as separator, max 4, limit1 3, limit2 8: "/aaaa/bbbb/cccc" yields "/aaaa",
     * "/bbbb", "/cccc".
     */
    private static String[] splitPath(String s, int max, int limit1, int limit2) {
      String rest = s;
      String array[] = new String[max];
      int i = 0;
      
      while (!rest.isEmpty()) {
        // Takes up to limit2 characters; the rest waits in rest.
        int sl =  Math.min(rest.length(), limit2);
        s = rest.substring(0,sl);
        rest = rest.substring(sl);
        int pos = s.lastIndexOf(File.separator);
        // limit1 must be at least 1. A separator at index 0 would give an empty chunk and put rest
        // back unchanged, so the loop would never end. A separator before limit1 is ignored and
        // the chunk is cut hard at limit2, which keeps chunks from getting very short.
        if (pos >= limit1) {
          // Moves the text from the separator onward back into rest. For example, s "/aaaa/bb"
          // with rest "bb/cccc" becomes s "/aaaa" and rest "/bbbb/cccc".
          rest = s.substring(pos)+rest;
          s = s.substring(0,pos);
        }
        // When the array is full, every chunk shifts one place left, losing array[0]. The new
        // first chunk gets the ellipsis prefix, and the last slot is reused for s.
        if (i>= max) {
          for (int l = 1 ; l < max; l++)
            array[l-1] = array[l];
          array[0] = "\u2026\u2026" + array[0];
          i--;
        }
          array[i++] = s;
      }
      // Copies only the filled slots, so fewer than max chunks gives a shorter array.
      String [] ret  = new String[i];
      System.arraycopy(array, 0, ret, 0, i);
      return ret;
    }
    
  /**
   * Adds a path as stacked labels. The first chunk sits beside the caption already in the row,
   * later chunks skip the caption column, and every chunk but the last ends with "..." to show the
   * path goes on.
   */
  private static void addPath(Layout panel, String url) {
    // At most 4 rows of up to 40 characters, broken at a separator found at index 12 or later.
    String[] path = splitPath(url, 4, 12, 40);

    for (int p = 0 ; p < path.length ; p++) {
      panel.add(UWKit.newLabel("!" + path[p]+(p < path.length -1 ? "..." : "")),
          "left,wrap"+(p > 0 ? ",skip" : ""));
    }

  }
  
  private static Layout newInfoPanel(Main main) {
    
    Layout infoLayout = UWKit.newTitledLayout("System Info");

    infoLayout.add(UWKit.newLabel("OblaDex version:"), "right");
    infoLayout.add(UWKit.newLabel("!" + Main.m_VersionString), "wrap");

    infoLayout.add(UWKit.newLabel("OblaDex parameters:"), "right");
    addPath(infoLayout, Main.m_ConfigFile);
    
    infoLayout.add(UWKit.newLabel("User name:"), "right");
    infoLayout.add(UWKit.newLabel("!" +System.getProperty("user.name")), "wrap");

    infoLayout.add(UWKit.newLabel("User home dir:"), "right");
    infoLayout.add(UWKit.newLabel("!" +System.getProperty("user.home")), "wrap");

    infoLayout.add(UWKit.newLabel("Java version:"), "right");
    infoLayout.add(UWKit.newLabel("!" +System.getProperty("java.version")), "wrap");
    
    infoLayout.add(UWKit.newLabel("Java home:"), "right");
    addPath(infoLayout, System.getProperty("java.home"));

    infoLayout.add(UWKit.newLabel("Operating System:"), "right");
    infoLayout.add(UWKit.newLabel("!" +System.getProperty("os.name") + " " +
        System.getProperty("os.version") + " " + System.getProperty("os.arch")), "wrap");

    infoLayout.add(UWKit.newLabel("GL Vendor:"), "right");
    infoLayout.add(UWKit.newLabel(Main.m_MainWindow.m_GlVendor), "wrap");
    infoLayout.add(UWKit.newLabel("GL Renderer:"), "right");
    infoLayout.add(UWKit.newLabel(Main.m_MainWindow.m_GlRenderer), "wrap");
    infoLayout.add(UWKit.newLabel("GL Version:"), "right");
    infoLayout.add(UWKit.newLabel(Main.m_MainWindow.m_GlVersion), "wrap");
    
    Layout copyright = UWKit.newTitledLayout("Copyright", "flowy");

    copyright.add(UWKit.newLabel("Copyright (c) 2013-2021 Pat Example"));
    copyright.add(UWKit.newLabel("Usage is Subject to"));
    copyright.add(UWKit.newLabel("License Agreement Version 1.0"));
    copyright.add(UWKit.newLabel("for the OblaDex Software"));

    Layout main0 = UWKit.newLayout("");
    main0.add(infoLayout, "top,sgy");
    main0.add(copyright, "top,sgy");

    return main0;
    
  }
    
    /**
     * Builds the whole machine setup view and returns it. It creates the Screen, Options, Motion,
     * I/O, Shortcuts, Test, Controller and Info panels, then stacks a row of toggle buttons over a
     * card layout. The buttons and the cards share the choices variable, whose value is the name
     * of the card shown. Fields write straight to parameters in the MachState of the machine
     * controller.
     */
    public static Layout newMachineSetupPanel(final Main main) {
        final MachState state = main.m_MachController.getMachState();

        state.getSpeedUnit();
        state.getAccelUnit();
        state.getJerkUnit();
        Variable lengthUnit = state.getLengthUnit();

        Layout mainLayout = UWKit.newLayout("flowy,insets 2,fill");
   
        

        Layout left = UWKit.newLayout("flowx,filly");
        left.add(createIOSetupPanel(main, state), "grow");

        final Layout commPortLayout = UWKit.newTitledLayout("Comm port name");
        commPortLayout.add(UWKit.newLabel("Port:"));
        // Parameter 15302 holds the port name; autoDetectPort writes the same parameter, so a
        // detected port appears in this field.
        commPortLayout.add(UWKit.newTextField(state.getVariable(15302),16.0,16));
        Button detect = UWKit.newButton("Detect Port");
        detect.addActionListener(() -> { autoDetectPort(state); });
        commPortLayout.add(detect);

        final Layout firmwareLayout = UWKit.newTitledLayout("Available firmwares");
        // Placeholder selection value. The UPDATE button is disabled whenever the selection
        // observer sees this exact string object.
        final String FIRMWARE_NONE = "nothing";
        final Variable firmware = new SimpleVariable(FIRMWARE_NONE);
        Button update = UWKit.newButton("UPDATE");
        // Firmware may be flashed only while the controller connection is SHUTDOWN. A null
        // selection opens a file chooser; any other name is loaded as a class path resource
        // relative to Firmwares.
        update.addActionListener(() -> {
            if (main.m_MachController.getConnectionState() != ConnectionState.SHUTDOWN) {
              Main.m_MainWindow.setButtonErrorAndBeep("Cannot update firmware in MACH or SIMU mode");
              return;
            }
            String name = (String)firmware.getValue();
            if (name == null)
              updateFirmwareFromFile();
            else
              updateFirmwareFromStream(Firmwares.class.getResourceAsStream(name));
          });
        firmware.addObserver(observable -> { update.setEnabled(firmware.getValue() != FIRMWARE_NONE); });
        // The combo box entries and their values come from Firmwares.getFirmwares().
        ComboBox firmwares = UWKit.newComboBox(firmware, Firmwares.getFirmwares());
        firmwareLayout.add(UWKit.newLabel("Firmware:"));
        firmwareLayout.add(firmwares);
        firmwareLayout.add(update);
        
        final Layout loggingLayout = UWKit.newTitledLayout("Logging");
        loggingLayout.add(UWKit.newCheckBox(state.getVariable(15295), "Enable TOAD4 communication logging"), "wrap");
        loggingLayout.add(UWKit.newCheckBox(state.getVariable(15296), "Enable Java console to file logging"));

        final Layout c = UWKit.newLayout("flowx");
        // The firmware box is added only when parameter 15355 equals 2 at the time the panel is
        // built; later changes to it neither add nor remove the box.
        if (2 == state.getParamInt(15355))
          c.add(firmwareLayout, "wrap,growx");
        c.add(loggingLayout, "growx");
      
        UWKit.newTitledLayout("Joystick config");

        final Layout userInterfaceLayout = UWKit.newTitledLayout("User Interface");

        userInterfaceLayout.add(UWKit.newLabel("Language:"), "align right");
        // Display names, italic for locale directories, and stored names come from two
        // getLanguages calls and are matched by index.
        userInterfaceLayout.add(UWKit.newComboBox(state.getVariable(15299),
            getLanguages(main, true), getLanguages(main, false)),"span 2,wrap");
      
        userInterfaceLayout.add(UWKit.newLabel("Refresh:"), "align right");
        // The frame rate is shown with DecimalFormat "0", so a fractional value is displayed
        // rounded to a whole number.
        userInterfaceLayout.add(UWKit.newTextField(state.getVariable(
            15297), 16.0, 7, new DecimalFormat("0"), null), "");
        userInterfaceLayout.add(UWKit.newLabel("fps"), "align left,wrap");

        userInterfaceLayout.add(UWKit.newLabel("Units:"), "align right");
        // Stores millimetres per unit: 1.0 for mm and 25.4 for inch.
        userInterfaceLayout.add(UWKit.newComboBox(state.getVariable(MachParam.UNIT_SIZE),
            "mm", 1.0, "inch", 25.4), "wrap");

        userInterfaceLayout.add(UWKit.newLabel("DRO-frmt:"), "align right");
        userInterfaceLayout.add(UWKit.newTextField(state.getVariable(15300),
            16.0, 7));

        // Used as the display format by every scaled grid field below.
        final Variable droFormat = state.getDroFormatVariable();
        
        final Layout gridLayout = UWKit.newTitledLayout("Axis Grid Display");
        final Layout gridXY = UWKit.newTitledLayout("Axis Grid Style");
        final Layout gridMargins = UWKit.newTitledLayout("Axis Grid Size");
        
        gridXY.add(UWKit.newLabel("Grid:"), "align right");

        // Manual stores 0 and Automatic stores 1 in parameter 16500.
        gridXY.add(UWKit.newComboBox(state.getVariable(16500),
            "Manual", 0x00, "Automatic",0x01), "span 2,wrap");

        gridXY.add(UWKit.newLabel("Spacing:"),"align right");
        gridXY.add(UWKit.newTextField(state.getScaledVariable(
            16502), 16.0, 7, droFormat, null), "");
        gridXY.add(UWKit.newLabel(state.getLengthUnit()),"wrap");
        gridXY.add(UWKit.newLabel( "  Width:"),"align right");
        gridXY.add(UWKit.newTextField(state.getScaledVariable(
            16501), 16.0, 7, droFormat, null), "");
        gridXY.add(UWKit.newLabel("pixels "),"wrap");

        gridMargins.add(UWKit.newLabel(""));
        gridMargins.add(UWKit.newLabel("Min"));
        gridMargins.add(UWKit.newLabel("Max"),"skip,wrap");
        gridMargins.add(UWKit.newLabel("X"),"align right,sgx ags");
        gridMargins.add(UWKit.newTextField(state.getScaledVariable(

            16503), 16.0, 7, droFormat, null), "");
        gridMargins.add(UWKit.newLabel(state.getLengthUnit()), "");
        gridMargins.add(UWKit.newTextField(state.getScaledVariable(

            16507), 16.0, 7, droFormat, null));
        gridMargins.add(UWKit.newLabel(state.getLengthUnit()),"wrap");
        gridMargins.add(UWKit.newLabel("Y"),"align right,sgx ags");
        gridMargins.add(UWKit.newTextField(state.getScaledVariable(
            16504), 16.0, 7, droFormat, null), "");
        gridMargins.add(UWKit.newLabel(state.getLengthUnit()), "");
        gridMargins.add(UWKit.newTextField(state.getScaledVariable(
            16508), 16.0, 7, droFormat, null));
        gridMargins.add(UWKit.newLabel(state.getLengthUnit()),"wrap");
        gridMargins.add(UWKit.newLabel("Z"),"align right,sgx ags");
        gridMargins.add(UWKit.newTextField(state.getScaledVariable(
            16506), 16.0, 7, droFormat, null), "");
        gridMargins.add(UWKit.newLabel(state.getLengthUnit()), "");
        gridMargins.add(UWKit.newTextField(state.getScaledVariable(
            16509), 16.0, 7, droFormat, null));
        gridMargins.add(UWKit.newLabel(state.getLengthUnit()), "wrap");

        gridLayout.add(UWKit.newLabel(""));
        gridLayout.add(UWKit.newLabel("Position"), "");
        gridLayout.add(UWKit.newLabel("Color"), "skip,wrap");
        
        gridLayout.add(UWKit.newLabel("XY"),"align right,sgx ags");
        gridLayout.add(UWKit.newTextField(state.getScaledVariable(
            16510), 16.0, 7, droFormat, null));
        gridLayout.add(UWKit.newLabel(state.getLengthUnit()), "");
        gridLayout.add(UWKit.newColorPicker(state.getVariable(
            15320)), "wrap");

        gridLayout.add(UWKit.newLabel("YZ"),"align right,sgx ags");
        gridLayout.add(UWKit.newTextField(state.getScaledVariable(
            16511), 16.0, 7, droFormat, null));
        gridLayout.add(UWKit.newLabel(state.getLengthUnit()), "");
        gridLayout.add(UWKit.newColorPicker(state.getVariable(
            15321)), "wrap");
        
        gridLayout.add(UWKit.newLabel("ZX"),"align right,sgx ags");
        gridLayout.add(UWKit.newTextField(state.getScaledVariable(
            16512), 16.0, 7, droFormat, null));
        gridLayout.add(UWKit.newLabel(state.getLengthUnit()), "");
        gridLayout.add(UWKit.newColorPicker(state.getVariable(
            15322)), "wrap");
        
        Layout pathLayout = UWKit.newTitledLayout("Machined Path Display", "");
        pathLayout.add(UWKit.newLabel("Spindle ON:"), "align right");
        pathLayout.add(UWKit.newColorPicker(state.getVariable(15335)), "wrap");
        pathLayout.add(UWKit.newLabel("OFF:"), "align right");
        pathLayout.add(UWKit.newColorPicker(state.getVariable(15336)), "wrap");
        
        pathLayout.add(UWKit.newLabel("Width:"), "align right");
        pathLayout.add(UWKit.newTextField(state.getVariable(
          15340), 16.0, 7, new SimpleVariable("0.0"), null),"");
        pathLayout.add(UWKit.newLabel("pxls"), "");
        pathLayout.add(UWKit.newLabel("(*)"), "top");

        Layout plannedLayout = UWKit.newTitledLayout("Planned Path Display");
        plannedLayout.add(UWKit.newLabel("Spindle ON:"), "align right");
        plannedLayout.add(UWKit.newColorPicker(state.getVariable(15337)), "wrap");
        plannedLayout.add(UWKit.newLabel("OFF:"), "align right");
        plannedLayout.add(UWKit.newColorPicker(state.getVariable(15338)), "wrap");
        
        plannedLayout.add(UWKit.newLabel("Width:"), "align right");
        plannedLayout.add(UWKit.newTextField(state.getVariable(
          15339), 16.0, 7, new SimpleVariable("0.0"), null),"");
        plannedLayout.add(UWKit.newLabel("pxls"), "");
        
        Layout toolDisplayLayout = UWKit.newTitledLayout("Tool Display");
        toolDisplayLayout.add(UWKit.newLabel("Tool:"), "align right");
        toolDisplayLayout.add(UWKit.newColorPicker(state.getVariable(15331)), "wrap");
        toolDisplayLayout.add(UWKit.newLabel("Diameter:"), "align right");
        toolDisplayLayout.add(UWKit.newTextField(state.getScaledVariable(
            15330), 16.0, 7, new SimpleVariable("0.00"), null),"");
        toolDisplayLayout.add(UWKit.newLabel(lengthUnit),"");
        toolDisplayLayout.add(UWKit.newLabel("(*)"), "top");

        
        if (!Main.isAndroid()) {
          // Warns that a layout change needs a save and a restart. The flag suppresses the dialog
          // for the first notification this observer receives, so only later ones show it.
          state.getVariable(15298).addObserver(new VariableObserver() {
            boolean first = true;
            public void valueChanged(Variable variable) {
              if (!first)
                UWKit.showInformationDialog("Screen Layout Changed", "<b>For the Layout change change to take effect you need to <br>both <u>Save</u> the settings and <u>re-start</u> OblaDex.</b>", "Ok", null, null, null);
              first = false;
            }});
        }


        Layout astericslayout = UWKit.newLayout("flowx");
        astericslayout.add(UWKit.newLabel("(*)"), "top");
        astericslayout.add(UWKit.newLabel("non-zero value overrides actual diameter"), "");


        Layout layout = UWKit.newLayout("flowy,filly");
        // The cell constraints put user interface and grid style in column 0, grid size and grid
        // display in column 1, and the machined path, planned path and tool boxes in column 2.
        layout.add(userInterfaceLayout,"grow,top,spany 4,cell 0 0");
        layout.add(gridXY,"grow,bottom,spany 4,cell 0 0");
        layout.add(gridMargins,"grow,top,cell 1 0,gap push");
        layout.add(gridLayout,"grow,bottom,cell 1 0");
      
        layout.add(pathLayout,"grow,top,cell 2 0,flowy");
        layout.add(plannedLayout,"grow,left,top,cell 2 0");
        
        layout.add(toolDisplayLayout,"grow,top,cell 2 0 ");

        if (!Main.isAndroid()) {
          layout.add(astericslayout,"grow,left,bottom,cell 1 2");
        }
        
        // Pairs a button caption with its panel; the caption also serves as the card name and as
        // the value written to choices.
        class SubPanel {
          SubPanel(String brief, Layout panel) {
            m_Brief = brief;
            m_Panel = panel;
          }
          String m_Brief;
          Layout m_Panel;
        }

        List<SubPanel> subPanels = new LinkedList<SubPanel>();

        // The order here is the order of the buttons, and the first entry's name becomes the
        // initial value of choices.
        subPanels.add(new SubPanel("Screen", layout));
        subPanels.add(new SubPanel("Options", newOptionsPanel(state)));
        subPanels.add(new SubPanel("Motion", newMotionPanel(state)));
        subPanels.add(new SubPanel("I/O", left));
        subPanels.add(new SubPanel("Shortcuts", Main.m_ShortCutManager.getLayout(main)));
        subPanels.add(new SubPanel("Test", TOAD5TestPanel.getTestPanel(main)));
        subPanels.add(new SubPanel("Controller", c));
        subPanels.add(new SubPanel("Info", newInfoPanel(main)));
        
        
        boolean TABBS = false;
        if (TABBS) {
          TabbedLayout tabs = UWKit.newTabbedLayout();
          for (SubPanel sub : subPanels)
            tabs.addTab(sub.m_Brief, sub.m_Panel);
          
          mainLayout.add(tabs, "grow");
        }
        else {
          // Holds the name of the selected card. Each toggle button sets it to its own name, and
          // the observer below selects the matching card.
          final Variable choices = new SimpleVariable("");
          final CardLayout cards = UWKit.newCardLayout();

          Layout buttonLayout = UWKit.newLayout("flowx,filly");
          buttonLayout.add(UWKit.newLabel("Setup:"));


          int count = 0;
          // Registers choices on m_ScreenCap, then each card name as one of its values inside the
          // loop; the push before the loop is matched by the pop after it.
          Main.m_ScreenCap.push(choices);
          for (SubPanel sub : subPanels) {
            if (count++ == 0)
              choices.setValue(sub.m_Brief);
            cards.addCard(sub.m_Brief, sub.m_Panel);
            buttonLayout.add(UWKit.newToggleButton(choices, sub.m_Brief, sub.m_Brief), "growx,sizegroup");
            Main.m_ScreenCap.addValue(sub.m_Brief);
            if ("G-code".equals(sub.m_Brief)) {
              Main.m_ScreenCap.push(state.getVariable(MachParam.RADIUS_COMPENSATION_MITER_JOIN));
              Main.m_ScreenCap.addValue(true);
              Main.m_ScreenCap.addValue(false);
              Main.m_ScreenCap.pop();
            }            
          }
          Main.m_ScreenCap.pop();
          

          // This titled layout replaces the one created at the start, so the returned view is the
          // button row above the cards.
          mainLayout = UWKit.newTitledLayout("Machine Setup", "flowy");

          mainLayout.add(buttonLayout, "gap 0");
          mainLayout.add(cards, "growx,growy");

          
          
          choices.addObserver(new VariableObserver() {
              public void valueChanged(Variable v) {
                // Card names are the captions, so the string form of the value picks the card.
                cards.selectCard(v.getValue().toString());
              }});         

        }
        return mainLayout;
    }
}
