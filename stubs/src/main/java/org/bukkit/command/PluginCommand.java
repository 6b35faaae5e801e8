/* Stand-in for the Bukkit server API (no registry here serves it): only the members the plug-in calls. */
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

/** A command that plugin.yml declares; the plug-in sets who runs and completes it. */
public class PluginCommand extends Command {
    private CommandExecutor executor;
    private TabCompleter completer;

    /**
     * The owner is dropped, so the executor starts null, where Bukkit's starts as the owning
     * plug-in.
     */
    public PluginCommand(String name, Plugin owner) {
        super(name);
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public TabCompleter getTabCompleter() {
        return completer;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }
}
