// Stand-in for the Bukkit API's BukkitScheduler: tasks run on the server's ticks, in order.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public final class BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    public void runTask(JavaPlugin plugin, Runnable task) {
        runTaskTimer(plugin, task, 1, 0);
    }

    /** A period of 0 runs the task once. */
    public void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        // Bukkit treats a period of 0 as 1 and repeats the task every tick.
        tasks.add(new Task(plugin, task, currentTick + Math.max(1, delay), period));
    }

    public void tick(int ticks) {
        for (var i = 0; i < ticks; i++) {
            currentTick++;
            for (var task : List.copyOf(tasks)) {
                // A task cancelled by an earlier one in this tick no longer runs.
                if (task.due() == currentTick && tasks.remove(task)) {
                    if (task.period() > 0) {
                        tasks.add(new Task(task.plugin(), task.runnable(), currentTick + task.period(), task.period()));
                    }
                    task.runnable().run();
                }
            }
        }
    }

    public void cancelTasks(JavaPlugin plugin) {
        tasks.removeIf(task -> task.plugin() == plugin);
    }

    private record Task(JavaPlugin plugin, Runnable runnable, long due, long period) {
    }
}
