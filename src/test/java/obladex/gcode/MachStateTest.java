/*
 * Checks that MachState parameters of each kind (double, int, string, per-axis indexed, boolean)
 * survive a save to JSON and a load back, and that the older key=value text format loads through
 * OldFormatConfiFileReader into the same getters.
 */
package obladex.gcode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import obladex.configfile.OldFormatConfiFileReader;

class MachStateTest
{
   @Test
   void jsonSaveThenLoadGivesTheSameParameters() throws Exception
   {
      MachState saved = new MachState("TEST", true);
      saved.setParam(MachState.UNIT_SIZE, 25.4);
      saved.setParam(MachState.SAFE_Z, 12.5);
      saved.setParam(MachState.JOG_MODE, 3);
      saved.setParam(15299, "Dutch");
      saved.setParam(MachState.MOTOR_STEP_RATIO_OFFSET, 2, 1234.5);
      saved.setParam(MachState.MOTOR_MACH_ENABLED_OFFSET, 4, true);
      saved.setParam(100, 7.0); // a #100 user parameter
      String json = saved.getStateAsJSON();
      MachState loaded = new MachState("TEST", true);
      loaded.loadStateFromJSON(json);
      // Comparing the reloaded state's JSON with the saved text catches any parameter dropped or
      // added by the round trip, beyond the few read back below.
      assertEquals(json, loaded.getStateAsJSON());
      assertEquals(25.4, loaded.getParamDouble(MachState.UNIT_SIZE));
      assertEquals(3, loaded.getParamInt(MachState.JOG_MODE));
      assertEquals("Dutch", loaded.getParamString(15299));
      assertEquals(1234.5, loaded.getParamDouble(MachState.MOTOR_STEP_RATIO_OFFSET, 2));
      assertTrue(loaded.isAxisEnabled(4));
      assertEquals(7.0, loaded.getParamDouble(100));
      // A fresh state reads SAFE_Z as NaN, so a default would not carry the 12.5 set above; only
      // the JSON comparison covers that value.
      assertTrue(Double.isNaN(new MachState("TEST", true).getParamDouble(MachState.SAFE_Z)));
   }

   @Test
   void theOldFormatReads()
   {
      MachState state = new MachState("TEST", true);
      OldFormatConfiFileReader.read(state, "0\n15141=25.4\n-2147483646[1]=800\n15300=0.0000\n15221=true\n15298=1\n");
      assertEquals(25.4, state.getParamDouble(MachState.UNIT_SIZE));
      assertEquals(800.0, state.getParamDouble(MachState.MOTOR_STEP_RATIO_OFFSET, 1));
      // The text value comes back exactly as written, "0.0000", not reformatted from a number.
      assertEquals("0.0000", state.getParamString(15300));
      assertTrue(state.getParamBoolean(MachState.SHUTDOWN_ON_QUIT));
      assertEquals(1, state.getParamInt(15298));
   }
}
