/* Stand-in for Paper's CommandSender: operators hold every permission, others none. */
package org.bukkit.command;

import net.kyori.adventure.text.Component;

import org.bukkit.Server;

public class CommandSender {
    protected final Server server;
    private final String name;
    private boolean op;

    public CommandSender(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public boolean hasPermission(String permission) {
        return op;
    }

    public void sendMessage(Component message) {
        server.print("[to " + name + "] " + Server.plain(message));
    }
}
