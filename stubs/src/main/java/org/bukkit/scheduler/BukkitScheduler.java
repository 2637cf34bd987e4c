// Stand-in for the Bukkit/Spigot server: the server thread, 20 ticks a second, and the plug-ins' tasks on it.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private static class Task {
        final JavaPlugin plugin;
        final Runnable task;
        final long period;
        long next;

        Task(JavaPlugin plugin, Runnable task, long next, long period) {
            this.plugin = plugin;
            this.task = task;
            this.next = next;
            this.period = period;
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private final Thread thread = new Thread(this::tick, "Server thread");
    private long tick;

    /** A period below 0 runs the task once. */
    public synchronized void scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable task, long delay, long period) {
        tasks.add(new Task(plugin, task, tick + Math.max(1, delay), period));
    }

    public synchronized void cancelTasks(JavaPlugin plugin) {
        tasks.removeIf(task -> task.plugin == plugin);
    }

    public void start() {
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        thread.interrupt();
    }

    private void tick() {
        for (long due = System.currentTimeMillis(); !thread.isInterrupted(); due += 50) {
            List<Task> run = new ArrayList<>();
            synchronized (this) {
                tick++;
                for (Iterator<Task> it = tasks.iterator(); it.hasNext();) {
                    Task task = it.next();
                    if (task.next <= tick) {
                        run.add(task);
                        task.next += task.period;
                        if (task.period < 0) {
                            it.remove();
                        }
                    }
                }
            }
            for (Task task : run) {
                try {
                    task.task.run();
                } catch (RuntimeException e) {
                    LogManager.getRootLogger().error("Task of " + task.plugin.getClass().getName() + " failed", e);
                }
            }
            try {
                Thread.sleep(Math.max(0, due + 50 - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
