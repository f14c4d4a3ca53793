/* Stand-in for Paper's Player: an offline-mode player. */
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;

/**
 * canSee always gives true in this stub, while Paper gives false for a player hidden with
 * hidePlayer.
 */
public class Player extends CommandSender implements OfflinePlayer {
    public Player(Server server, String name) {
        super(server, name);
    }

    @Override
    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + getName()).getBytes(StandardCharsets.UTF_8));
    }

    public boolean isOnline() {
        return server.getOnlinePlayers().contains(this);
    }

    public boolean canSee(Player other) {
        return true;
    }

    public void kick(Component reason) {
        server.leave(this, "was kicked: " + Server.plain(reason));
    }
}
