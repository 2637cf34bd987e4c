// Stand-in for the Bukkit/Spigot server: what a plug-in implements to receive events. Not the real API.
package org.bukkit.event;

public interface Listener {
}
