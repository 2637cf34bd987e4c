// Stand-in for the Bukkit/Spigot server: the server's one world and its settings, in memory.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;

public class World {
    public enum Environment { NORMAL }

    public enum WorldType {
        NORMAL;

        public String getName() {
            return name();
        }
    }

    private final Server server;
    private final String name;
    private boolean autoSave = true;
    private boolean pvp = true;
    private Difficulty difficulty = Difficulty.NORMAL;
    private long time;
    private Location spawn = new Location(0, 64, 0);
    private int animalSpawnLimit = 10;
    private int waterAnimalSpawnLimit = 5;
    private int monsterSpawnLimit = 70;
    private int ambientSpawnLimit = 15;

    public World(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public UUID getUID() {
        return UUID.nameUUIDFromBytes(name.getBytes());
    }

    /**
     * Returns the hash of the name, whereas a real world returns the seed it was generated from.
     */
    public long getSeed() {
        return name.hashCode();
    }

    public boolean canGenerateStructures() {
        return true;
    }

    public boolean getAllowAnimals() {
        return true;
    }

    public boolean getAllowMonsters() {
        return true;
    }

    public Environment getEnvironment() {
        return Environment.NORMAL;
    }

    public WorldType getWorldType() {
        return WorldType.NORMAL;
    }

    /** The stand-in has no game rules. */
    public String[] getGameRules() {
        return new String[0];
    }

    /** Players are the only entities of the stand-in. */
    public List<Player> getEntities() {
        return getPlayers();
    }

    public List<Player> getPlayers() {
        return new ArrayList<>(server.getOnlinePlayers());
    }

    /** The stand-in loads no chunks. */
    public Object[] getLoadedChunks() {
        return new Object[0];
    }

    public int getMaxHeight() {
        return 320;
    }

    public int getSeaLevel() {
        return 63;
    }

    public boolean getKeepSpawnInMemory() {
        return true;
    }

    /**
     * The weather is fixed here, with no storm, no thunder and a duration of zero, whereas a real
     * world reports its current weather.
     */
    public boolean hasStorm() {
        return false;
    }

    public boolean isThundering() {
        return false;
    }

    public int getThunderDuration() {
        return 0;
    }

    public boolean isAutoSave() {
        return autoSave;
    }

    public void setAutoSave(boolean autoSave) {
        this.autoSave = autoSave;
    }

    public boolean getPVP() {
        return pvp;
    }

    public void setPVP(boolean pvp) {
        this.pvp = pvp;
    }

    public Difficulty getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(Difficulty difficulty) {
        this.difficulty = difficulty;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public Location getSpawnLocation() {
        return spawn;
    }

    public void setSpawnLocation(int x, int y, int z) {
        spawn = new Location(x, y, z);
    }

    public int getAnimalSpawnLimit() {
        return animalSpawnLimit;
    }

    public void setAnimalSpawnLimit(int limit) {
        animalSpawnLimit = limit;
    }

    public int getWaterAnimalSpawnLimit() {
        return waterAnimalSpawnLimit;
    }

    public void setWaterAnimalSpawnLimit(int limit) {
        waterAnimalSpawnLimit = limit;
    }

    public int getMonsterSpawnLimit() {
        return monsterSpawnLimit;
    }

    public void setMonsterSpawnLimit(int limit) {
        monsterSpawnLimit = limit;
    }

    public int getAmbientSpawnLimit() {
        return ambientSpawnLimit;
    }

    public void setAmbientSpawnLimit(int limit) {
        ambientSpawnLimit = limit;
    }
}
