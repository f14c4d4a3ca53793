/* Stand-in for Paper's TabExecutor. */
package org.bukkit.command;

import java.util.List;

public interface TabExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] arguments);

    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] arguments);
}
