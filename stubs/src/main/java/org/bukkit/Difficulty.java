// Stand-in for the Bukkit/Spigot server: a world's difficulty. Not the real API.
package org.bukkit;

public enum Difficulty {
    PEACEFUL, EASY, NORMAL, HARD
}
