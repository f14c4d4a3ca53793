/* Stand-in for Paper's Command and PluginCommand. */
package org.bukkit.command;

public class Command {
    private TabExecutor executor;

    public void setExecutor(TabExecutor executor) {
        this.executor = executor;
    }

    public TabExecutor executor(TabExecutor plugin) {
        return executor != null ? executor : plugin;
    }
}
