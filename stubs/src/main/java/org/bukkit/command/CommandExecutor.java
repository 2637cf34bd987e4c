// Stand-in for the Bukkit/Spigot server: what a plug-in implements to run its command. Not the real API.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
