package obladex;

import com.obladex.plugin.Plugin;
import com.obladex.uwk.Variable;
import com.obladex.uwk.widgets.CardLayout;
import com.obladex.uwk.widgets.Layout;
import com.obladex.uwk.widgets.Widget;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import obladex.gcode.Interpreter;

/**
 * The program's side of the plugin hooks: each onCreate... asks the plugins in load order and
 * returns the first view or panel one supplies, or null, on which the caller builds its default.
 */
public class PluginMethods
{
    private final List<Plugin> m_Plugins = new LinkedList<>();

    /**
     * Adds a plugin to those the hooks ask; the plugin manager calls it for each plugin it starts.
     */
    public void addPlugin(Plugin plugin)
    {
        m_Plugins.add(plugin);
    }

    private <T> T first(Function<Plugin, T> hook)
    {
        for (Plugin plugin : m_Plugins)
        {
            T result = hook.apply(plugin);
            if (result != null)
                return result;
        }
        return null;
    }

    /**
     * The G-code codes of all plugins for the Interpreter; of two plugins with the same code the
     * later one's wins.
     */
    public Map<String, Interpreter.CompilerExtension> getCompilerExtension()
    {
        Map<String, Interpreter.CompilerExtension> codes = new HashMap<>();
        for (Plugin plugin : m_Plugins)
            codes.putAll(plugin.getCompilerExtension());
        return codes;
    }

    public Widget onCreateMachView()
    {
        return first(Plugin::onCreateMachView);
    }

    public Layout onCreateCoordinatesView()
    {
        return first(Plugin::onCreateCoordinatesView);
    }

    public Layout onCreateWorkOffsetsView()
    {
        return first(Plugin::onCreateWorkOffsetsView);
    }

    public Layout onCreateToolSetupView()
    {
        return first(Plugin::onCreateToolSetupView);
    }

    public Layout onCreateAxisSetupView()
    {
        return first(Plugin::onCreateAxisSetupView);
    }

    public Layout onCreateMachSetupView()
    {
        return first(Plugin::onCreateMachSetupView);
    }

    public Layout onCreateViewButtons(Variable view, CardLayout cards)
    {
        return first(plugin -> plugin.onCreateViewButtons(view, cards));
    }

    /**
     * Every plugin may add its buttons to the view button panel.
     */
    public void onAddViewButtons(Layout buttonPanel, Variable view, CardLayout cards)
    {
        for (Plugin plugin : m_Plugins)
            plugin.onAddViewButtons(buttonPanel, view, cards);
    }

    public Layout onCreateDROPanel()
    {
        return first(Plugin::onCreateDROPanel);
    }

    public Layout onCreateJogPanel()
    {
        return first(Plugin::onCreateJogPanel);
    }

    public Layout onCreateUserFuncPanel()
    {
        return first(Plugin::onCreateUserFuncPanel);
    }

    public Layout onCreateSpindlePanel()
    {
        return first(Plugin::onCreateSpindlePanel);
    }

    public Layout onCreateFeedPanel()
    {
        return first(Plugin::onCreateFeedPanel);
    }

    public Layout onCreateMachControlButtons()
    {
        return first(Plugin::onCreateMachControlButtons);
    }

    public Layout onCreateMachControlsPanel()
    {
        return first(Plugin::onCreateMachControlsPanel);
    }
}
