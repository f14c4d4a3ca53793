/* Stand-in for Paper's HelpTopic. */
package org.bukkit.help;

import org.bukkit.command.CommandSender;

public abstract class HelpTopic {
    protected String name;
    protected String shortText;
    protected String fullText;
    protected String amendedPermission;

    public abstract boolean canSee(CommandSender sender);

    /**
     * This is abstract here, while Paper's HelpTopic gives fullText by default.
     */
    public abstract String getFullText(CommandSender sender);
}
