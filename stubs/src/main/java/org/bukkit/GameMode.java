// Stand-in for the Bukkit/Spigot server: a player's game mode. Not the real API.
package org.bukkit;

public enum GameMode {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
