// Stand-in of the Paper API for Neko: the scheduler, driven by the server's ticks on the main thread.
// Tasks may be scheduled from any thread; they run on the main thread when they fall due.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final Queue<BukkitTask> scheduled = new ConcurrentLinkedQueue<>();
    private final List<BukkitTask> tasks = new ArrayList<>();
    private volatile long currentTick;

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(task, 0, 0);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(task, delay, 0);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(task, delay, Math.max(1, period));
    }

    /** A task runs on the tick after it is scheduled at the soonest. */
    private BukkitTask schedule(Runnable task, long delay, long period) {
        BukkitTask scheduledTask = new BukkitTask(task, currentTick + Math.max(1, delay), period);
        scheduled.add(scheduledTask);
        return scheduledTask;
    }

    /** Runs the tasks that fall due on the next tick; a task's failure is printed and the rest go on. */
    public void tick() {
        currentTick++;
        for (BukkitTask task; (task = scheduled.poll()) != null; ) tasks.add(task);
        for (BukkitTask task : new ArrayList<>(tasks)) {
            if (task.isCancelled() || task.nextRun > currentTick) {
                if (task.isCancelled()) tasks.remove(task);
                continue;
            }
            run(task.task);
            if (task.period > 0) task.nextRun = currentTick + task.period;
            else tasks.remove(task);
        }
    }

    private static void run(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
}
