// Stand-in for the Bukkit/Spigot server: who runs a command, the console or a player. Not the real API.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String permission);
}
