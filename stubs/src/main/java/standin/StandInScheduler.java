/* Stand-in server (not Minecraft): the host's part that the plug-in relies on, for the API stand-in. */
package standin;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Runs tasks on the server's ticks, ids from 1, in the order they were made. */
public class StandInScheduler implements BukkitScheduler {
    private final Map<Integer, Task> tasks = new TreeMap<>();
    private final StandInServer server;
    private long currentTick;
    private int nextId = 1;

    StandInScheduler(StandInServer server) {
        this.server = server;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        // The plugin argument is ignored here and in the other run methods. Bukkit's scheduler
        // throws IllegalPluginAccessException for a plug-in that is not enabled.
        return schedule(task, 1, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(task, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(task, delay, Math.max(1, period));
    }

    private BukkitTask schedule(Runnable runnable, long delay, long period) {
        Task task = new Task(nextId++, runnable, currentTick + Math.max(1, delay), period);
        tasks.put(task.id, task);
        return task;
    }

    @Override
    public void cancelTask(int taskId) {
        tasks.remove(taskId);
    }

    /** One tick: every task that is due runs; a timer then waits its period again. */
    void tick() {
        currentTick++;
        for (Task task : new ArrayList<>(tasks.values())) {
            if (tasks.get(task.id) != task || task.due > currentTick) {
                continue;
            }
            if (task.period < 0) {
                tasks.remove(task.id);
            } else {
                task.due += task.period;
            }
            try {
                task.runnable.run();
            } catch (RuntimeException e) {
                server.print("task " + task.id + " failed: " + e);
                e.printStackTrace(server.out);
            }
        }
    }

    private static final class Task implements BukkitTask {
        private final int id;
        private final Runnable runnable;
        private final long period;
        private long due;

        Task(int id, Runnable runnable, long due, long period) {
            this.id = id;
            this.runnable = runnable;
            this.due = due;
            this.period = period;
        }

        @Override
        public int getTaskId() {
            return id;
        }
    }
}
