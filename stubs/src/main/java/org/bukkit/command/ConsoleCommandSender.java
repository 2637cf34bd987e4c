// Stand-in for the Bukkit/Spigot server: the console, whose messages go through log4j. Not the real API.
package org.bukkit.command;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConsoleCommandSender implements CommandSender {
    /** Taken with the server, so that the server's log4j context is the one plug-ins find. */
    private final Logger log = LogManager.getRootLogger();

    @Override
    public void sendMessage(String message) {
        log.info(message);
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }
}
