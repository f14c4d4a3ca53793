/* Stand-in for Paper's BukkitScheduler, counting ticks. */
package org.bukkit.scheduler;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final Map<Runnable, long[]> tasks = new LinkedHashMap<>();
    private long tick;

    public void runTask(Plugin plugin, Runnable task) {
        runTaskTimer(plugin, task, 1, 0);
    }

    /**
     * A period of 0 runs the task once here, while Paper repeats it every tick.
     */
    public void runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        tasks.put(task, new long[] {tick + Math.max(1, delay), period});
    }

    public void tick() {
        tick++;
        new LinkedHashMap<>(tasks).forEach((task, next) -> {
            if (next[0] == tick) {
                next[0] += next[1];
                if (next[1] == 0) {
                    tasks.remove(task);
                }
                task.run();
            }
        });
    }
}
