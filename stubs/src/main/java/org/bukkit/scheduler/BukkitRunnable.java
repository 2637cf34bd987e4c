// Stand-in for the Bukkit/Spigot server: a task that a plug-in hands to the server thread. Not the real API.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {
    /** Runs this on the server thread's next tick. */
    public void runTask(JavaPlugin plugin) {
        plugin.getServer().getScheduler().scheduleSyncRepeatingTask(plugin, this, 0, -1);
    }

    /** Runs this at once on a thread of its own, off the server thread. */
    public void runTaskAsynchronously(JavaPlugin plugin) {
        new Thread(this).start();
    }
}
