/* Stand-in for Paper's World: it prints a difficulty change. */
package org.bukkit;

public class World {
    private final Server server;

    public World(Server server) {
        this.server = server;
    }

    /**
     * Only prints, unlike Paper, where the world's difficulty changes.
     */
    public void setDifficulty(Difficulty difficulty) {
        server.print("* the world's difficulty is now " + difficulty);
    }
}
