/*
 * Checks that ShortcutManager keeps its bindings in a MachState: loading a state with unset
 * MASK_SHORTCUT slots and storing it writes the default binding, while loading stored slots
 * replaces the defaults, down to an empty second slot.
 */
package obladex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.obladex.gcode.MachParam;

import obladex.gcode.MachState;

import org.junit.jupiter.api.Test;

class ShortcutManagerTest
{
    @Test
    void shortcutsLiveInTheMachStateAndDefaultsApplyWhenNoneAreStored()
    {
        ShortcutManager shortcuts = new ShortcutManager(null);
        MachState saved = new MachState("SAVED", true);

        shortcuts.loadShortcuts(new MachState("FRESH", true));
        shortcuts.storeShortcuts(saved);
        assertEquals("JOG X-=LEFT", saved.getParamString(MachParam.MASK_SHORTCUT));

        MachState edited = new MachState("EDITED", true);
        edited.setParam(MachParam.MASK_SHORTCUT, "RUN=CTRL R");
        edited.setParam(MachParam.MASK_SHORTCUT + 1, "");
        shortcuts.loadShortcuts(edited);
        shortcuts.storeShortcuts(saved);
        assertEquals("RUN=CTRL R", saved.getParamString(MachParam.MASK_SHORTCUT));
        assertEquals("", saved.getParamString(MachParam.MASK_SHORTCUT + 1));
        // With the default LEFT binding replaced by the loaded ones, a LEFT press is expected to
        // go unhandled.
        assertFalse(shortcuts.dispatchShortcutEvent(null, ShortcutManager.Press.PRESSED, "LEFT"));
    }
}
