// Stand-in for the Bukkit/Spigot server: the type of a plug-in's event method; the stand-in never raises it.
package org.bukkit.event.server;

public class PluginDisableEvent {
}
