package obladex;

import com.obladex.gcode.MachParam;
import com.obladex.uwk.SimpleVariable;
import com.obladex.uwk.UWKit;
import com.obladex.uwk.widgets.Button;
import com.obladex.uwk.widgets.Layout;

import obladex.gcode.MachState;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Binds shortcut names (keys such as "SHIFT UP", joystick names such as "BUTTON 3", pendant
 * names such as "MPG STOP") to UserActions by action name. The bindings are kept in the
 * MachState as MASK_SHORTCUT parameters, one "ACTION=SHORTCUT" entry each, ended by an empty
 * one.
 */
public class ShortcutManager
{
    public enum Press
    {
        PRESSED, RELEASED
    }

    private static final String[] DEFAULT_SHORTCUTS = {
        "LEFT", "JOG X-", "RIGHT", "JOG X+", "UP", "JOG Y+", "DOWN", "JOG Y-",
        "SHIFT UP", "JOG Z+", "SHIFT DOWN", "JOG Z-", "SHIFT LEFT", "JOG A-", "SHIFT RIGHT", "JOG A+",
        "SPACE", "HOLD",
        "STICK LEFT", "JOG X-", "STICK RIGHT", "JOG X+", "STICK UP", "JOG Y+", "STICK DOWN", "JOG Y-",
        "SHIFT STICK UP", "JOG Z+", "SHIFT STICK DOWN", "JOG Z-",
    };

    private final Main m_Main;
    // shortcut name -> action name
    private final Map<String, String> m_Shortcuts = new LinkedHashMap<>();
    // action name -> text of its shortcuts, shown in the editor
    private final Map<String, SimpleVariable<String>> m_Texts = new HashMap<>();
    private final SimpleVariable<String> m_Prompt = new SimpleVariable<>("");
    // the action each held shortcut started, by the shortcut without its modifiers
    private final Map<String, UserActions.Action> m_Held = new HashMap<>();
    // the action waiting in the editor for its next shortcut, or null
    private String m_LearnAction;

    public ShortcutManager(Main main)
    {
        m_Main = main;
    }

    /**
     * Reads the bindings from the MachState; with none stored, the built-in ones apply.
     */
    public void loadShortcuts(MachState s)
    {
        m_Shortcuts.clear();
        if (s.getParamString(MachParam.MASK_SHORTCUT) == null)
        {
            for (int i = 0; i < DEFAULT_SHORTCUTS.length; i += 2)
                m_Shortcuts.put(DEFAULT_SHORTCUTS[i], DEFAULT_SHORTCUTS[i + 1]);
        }
        else
        {
            for (int i = 0; ; i++)
            {
                String entry = s.getParamString(MachParam.MASK_SHORTCUT + i);
                if (entry == null || entry.isEmpty())
                    break;
                int eq = entry.indexOf('=');
                m_Shortcuts.put(entry.substring(eq + 1), entry.substring(0, eq));
            }
        }
        updateTexts();
    }

    /**
     * Writes the bindings into the MachState, so that they are saved with the configuration.
     */
    public void storeShortcuts(MachState s)
    {
        int i = 0;
        for (Map.Entry<String, String> e : m_Shortcuts.entrySet())
            s.setParam(MachParam.MASK_SHORTCUT + i++, e.getValue() + "=" + e.getKey());
        s.setParam(MachParam.MASK_SHORTCUT + i, "");
    }

    /**
     * Runs the action bound to the shortcut: its press half on PRESSED, its release half on
     * RELEASED; the release goes to the action the press started, even when a modifier (SHIFT,
     * CTRL, ...) was let go first. While the editor waits for a shortcut, a press binds it
     * instead. Returns false when the shortcut is not bound, so the event can go on to its normal
     * receiver.
     */
    public boolean dispatchShortcutEvent(Object source, Press press, String shortcut)
    {
        if (m_LearnAction != null)
        {
            if (press == Press.PRESSED)
            {
                m_Shortcuts.put(shortcut, m_LearnAction);
                m_LearnAction = null;
                m_Prompt.setValue("");
                updateTexts();
            }
            return true;
        }
        String actionName = m_Shortcuts.get(shortcut);
        UserActions.Action action = actionName == null ? null : m_Main.m_Actions.getAction(actionName);
        String key = shortcut.replaceFirst("^((ALT-GRAPH|CTRL|CMD|SHIFT|FN) )+", "");
        if (press == Press.RELEASED && m_Held.containsKey(key))
            action = m_Held.remove(key);
        if (action == null)
            return false;
        if (press == Press.PRESSED)
        {
            m_Held.put(key, action);
            action.callOnPressed(null);
        }
        else
            action.callOnReleased(null);
        return true;
    }

    /**
     * The Shortcuts page of Machine Setup: for each action its shortcuts, a Set button that binds
     * the next key, joystick or pendant button pressed, and a Clear button.
     */
    public Layout getLayout(Main main)
    {
        Layout layout = UWKit.newTitledLayout("Shortcuts", "wrap 4");
        layout.add(UWKit.newLabel(m_Prompt), "span 4,height 20!");
        for (String name : main.m_Actions.getActionNames())
        {
            Button set = UWKit.newButton("Set");
            Button clear = UWKit.newButton("Clear");
            set.addActionListener(() -> {
                m_LearnAction = name;
                m_Prompt.setValue("Press the key, joystick or pendant button for " + name);
            });
            clear.addActionListener(() -> {
                m_Shortcuts.values().removeIf(name::equals);
                updateTexts();
            });
            layout.add(UWKit.newLabel(name), "align right");
            layout.add(UWKit.newLabel(text(name)), "width 200!");
            layout.add(set);
            layout.add(clear);
        }
        updateTexts();
        return layout;
    }

    private SimpleVariable<String> text(String actionName)
    {
        return m_Texts.computeIfAbsent(actionName, n -> new SimpleVariable<>(""));
    }

    private void updateTexts()
    {
        Map<String, String> texts = new HashMap<>();
        for (Map.Entry<String, String> e : m_Shortcuts.entrySet())
            texts.merge(e.getValue(), e.getKey(), (a, b) -> a + ", " + b);
        for (Map.Entry<String, SimpleVariable<String>> e : m_Texts.entrySet())
            e.getValue().setValue(texts.getOrDefault(e.getKey(), ""));
    }
}
