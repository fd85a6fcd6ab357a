package com.obladex.plugin;

import com.obladex.uwk.Variable;
import com.obladex.uwk.widgets.CardLayout;
import com.obladex.uwk.widgets.Layout;
import com.obladex.uwk.widgets.Widget;

import java.util.Map;

import obladex.gcode.Interpreter;

/**
 * The base of every plugin. A plugin class has a public no-argument constructor; the plugin
 * manager then calls init once. Each onCreate... hook may return a view or panel that replaces the
 * program's default; the default null keeps it. The first plugin (in load order) that returns
 * non-null wins.
 */
public abstract class Plugin
{
    private ConnectionState m_ConnectionState;

    /**
     * Called once after construction with the locale tag of the UI (param 15299), the file the
     * plugin keeps its data in (the same one onSave gets) and the controller it may command.
     */
    public void init(String localeTag, String dataFilePath, MachController machController) throws Exception
    {
    }

    public ConnectionState getConnectionState()
    {
        return m_ConnectionState;
    }

    /**
     * Follows the program's target connection (SIMU / MACH / off); an override that reacts to it
     * must call this too, or it is called again on every tick.
     */
    public void setConnectionState(ConnectionState state)
    {
        m_ConnectionState = state;
    }

    /**
     * Called when the user saves the configuration; the plugin writes its data to dataFilePath.
     */
    public void onSave(String dataFilePath) throws Exception
    {
    }

    /**
     * The G-code codes the plugin adds, keyed by code word such as "M100".
     */
    public Map<String, Interpreter.CompilerExtension> getCompilerExtension()
    {
        return Map.of();
    }

    /** The G-code view (editor and 3-D view). */
    public Widget onCreateMachView()
    {
        return null;
    }

    public Layout onCreateCoordinatesView()
    {
        return null;
    }

    public Layout onCreateWorkOffsetsView()
    {
        return null;
    }

    public Layout onCreateToolSetupView()
    {
        return null;
    }

    public Layout onCreateAxisSetupView()
    {
        return null;
    }

    public Layout onCreateMachSetupView()
    {
        return null;
    }

    /**
     * The view buttons; each sets view to a card name of cards ("g-code-view", ...).
     */
    public Layout onCreateViewButtons(Variable view, CardLayout cards)
    {
        return null;
    }

    /**
     * Lets every plugin add buttons to the view button panel, e.g. for a card it adds to cards.
     */
    public void onAddViewButtons(Layout buttonPanel, Variable view, CardLayout cards)
    {
    }

    public Layout onCreateDROPanel()
    {
        return null;
    }

    public Layout onCreateJogPanel()
    {
        return null;
    }

    public Layout onCreateUserFuncPanel()
    {
        return null;
    }

    public Layout onCreateSpindlePanel()
    {
        return null;
    }

    public Layout onCreateFeedPanel()
    {
        return null;
    }

    /** The SIMU/MACH, RUN/HOLD/STOP... buttons under the status line. */
    public Layout onCreateMachControlButtons()
    {
        return null;
    }

    /** The whole machining control panel (status line and control buttons). */
    public Layout onCreateMachControlsPanel()
    {
        return null;
    }
}
