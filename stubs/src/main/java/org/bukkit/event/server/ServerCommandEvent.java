// Stand-in for the Bukkit/Spigot server: raised when a line is typed at the console, before it runs.
package org.bukkit.event.server;

public class ServerCommandEvent {
    private final String command;

    public ServerCommandEvent(String command) {
        this.command = command;
    }

    public String getCommand() {
        return command;
    }
}
