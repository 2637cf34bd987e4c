// Stand-in for the Bukkit/Spigot server: one server with one world, its players, bans and settings,
// held in memory; it loads plug-ins, raises their events and runs their commands. Not Minecraft.
package org.bukkit;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.logging.log4j.core.LoggerContext;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    public enum WarningState { DEFAULT }

    private final File folder;
    private final World world = new World(this, "world");
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Set<String> ipBans = new LinkedHashSet<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private GameMode defaultGameMode = GameMode.SURVIVAL;
    private int idleTimeout;
    private int spawnRadius = 16;
    private boolean whitelist;

    /** Starts logging anew, from log4j2.xml, and the server thread; the server's files live under folder. */
    public Server(File folder) {
        LoggerContext.getContext(false).reconfigure();
        this.folder = folder;
        Bukkit.server = this;
        scheduler.start();
    }

    /** Loads each plug-in jar (onLoad), then enables them all (onEnable). */
    public List<JavaPlugin> start(File... jars) throws Exception {
        for (File jar : jars) {
            plugins.add(JavaPlugin.load(jar));
        }
        plugins.forEach(JavaPlugin::onEnable);
        return plugins;
    }

    /** Disables every plug-in, then stops the server thread. */
    public void stop() {
        plugins.forEach(JavaPlugin::onDisable);
        scheduler.stop();
    }

    public File getWorldContainer() {
        return folder;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    /** A player connects from 127.0.0.1 at the world's spawn. */
    public synchronized Player join(String name, boolean op) {
        Player player = (Player) getOfflinePlayer(name);
        player.setOp(player.isOp() || op);
        player.connect(new InetSocketAddress("127.0.0.1", 50000 + players.size()), world.getSpawnLocation(), defaultGameMode);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        console.sendMessage(name + " joined the game");
        return player;
    }

    public void quit(Player player) {
        player.disconnect();
        pluginManager.callEvent(new PlayerQuitEvent(player));
        console.sendMessage(player.getName() + " left the game");
    }

    public void kick(Player player, String message) {
        pluginManager.callEvent(new PlayerKickEvent(player));
        console.sendMessage(player.getName() + " was kicked: " + message);
        quit(player);
    }

    /** A line typed at the console: its event, then the command. */
    public void console(String line) {
        pluginManager.callEvent(new ServerCommandEvent(line));
        dispatchCommand(console, line);
    }

    /** Runs a plug-in's command; any other command is unknown. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.split(" ");
        for (JavaPlugin plugin : plugins) {
            Command command = plugin.getCommand(words[0].toLowerCase());
            if (command != null) {
                return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
            }
        }
        // Only plug-in commands run here; built-in commands such as op, ban-ip or whitelist, which
        // a real server carries out itself, get Unknown command and change nothing.
        sender.sendMessage("Unknown command");
        return false;
    }

    /**
     * Returns nothing, whereas Bukkit's broadcastMessage returns the number of players who
     * received the message.
     */
    public void broadcastMessage(String message) {
        getOnlinePlayers().forEach(player -> player.sendMessage(message));
        console.sendMessage(message);
    }

    public synchronized Collection<Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).collect(Collectors.toList());
    }

    private Player online(Predicate<Player> test) {
        return getOnlinePlayers().stream().filter(test).findFirst().orElse(null);
    }

    public Player getPlayer(String name) {
        return online(player -> player.getName().equalsIgnoreCase(name));
    }

    public Player getPlayer(UUID id) {
        return online(player -> player.getUniqueId().equals(id));
    }

    /** Unknown players are remembered from their first look-up, so their state can be set. */
    public synchronized OfflinePlayer getOfflinePlayer(UUID id) {
        return players.computeIfAbsent(id, key -> new Player(this, key, null));
    }

    /** By name, as an offline-mode server does: the UUID is derived from the name. */
    public synchronized OfflinePlayer getOfflinePlayer(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
        return players.computeIfAbsent(id, key -> new Player(this, key, name));
    }

    private synchronized Set<OfflinePlayer> known(Predicate<OfflinePlayer> test) {
        return players.values().stream().filter(test).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    public Set<OfflinePlayer> getOperators() {
        return known(OfflinePlayer::isOp);
    }

    public Set<OfflinePlayer> getBannedPlayers() {
        return known(OfflinePlayer::isBanned);
    }

    public Set<OfflinePlayer> getWhitelistedPlayers() {
        return known(OfflinePlayer::isWhitelisted);
    }

    public synchronized Set<String> getIPBans() {
        return new LinkedHashSet<>(ipBans);
    }

    public synchronized void banIP(String ip) {
        ipBans.add(ip);
    }

    public synchronized void unbanIP(String ip) {
        ipBans.remove(ip);
    }

    public List<World> getWorlds() {
        return List.of(world);
    }

    public World getWorld(String name) {
        return world.getName().equals(name) ? world : null;
    }

    public GameMode getDefaultGameMode() {
        return defaultGameMode;
    }

    public void setDefaultGameMode(GameMode mode) {
        defaultGameMode = mode;
    }

    public int getIdleTimeout() {
        return idleTimeout;
    }

    public void setIdleTimeout(int minutes) {
        idleTimeout = minutes;
    }

    public int getSpawnRadius() {
        return spawnRadius;
    }

    public void setSpawnRadius(int radius) {
        spawnRadius = radius;
    }

    public boolean hasWhitelist() {
        return whitelist;
    }

    public void setWhitelist(boolean on) {
        whitelist = on;
    }

    /**
     * These values are fixed, whereas a real server reads allow-end, allow-nether, allow-flight,
     * online-mode, max-players and view-distance from its configuration files.
     */
    public boolean getAllowEnd() {
        return true;
    }

    public boolean getAllowNether() {
        return true;
    }

    public boolean getAllowFlight() {
        return false;
    }

    public boolean getOnlineMode() {
        return false;
    }

    public int getConnectionThrottle() {
        return 4000;
    }

    public int getMaxPlayers() {
        return 20;
    }

    public int getViewDistance() {
        return 10;
    }

    public String getIp() {
        return "";
    }

    public int getPort() {
        return 25565;
    }

    public String getName() {
        return "Stand-in";
    }

    public String getServerId() {
        return "stand-in";
    }

    public String getVersion() {
        return "stand-in";
    }

    public String getBukkitVersion() {
        return "stand-in";
    }

    public String getMotd() {
        return "A stand-in server";
    }

    public String getShutdownMessage() {
        return "Server closed";
    }

    public WarningState getWarningState() {
        return WarningState.DEFAULT;
    }
}
