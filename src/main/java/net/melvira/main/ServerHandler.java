/*
 * Turns live Bukkit server, world and player state into compact JSON objects and arrays with short
 * keys, and applies settings and world changes sent back as JSON. It keeps two capped in-memory
 * backlogs, one for console lines and one for chat, and passes each new entry on through
 * `ca.event` together with join, quit and kick events. Typed admin commands are parsed into a key
 * and a target, then reported as "action-s" messages built by `createJsonEventObject`. JVM
 * management beans and the stats handler supply the system info, monitor and chart data.
 */
package net.melvira.main;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Difficulty;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.json.JSONArray;
import org.json.JSONObject;

public class ServerHandler {
    private OperatingSystemMXBean operatingSystemMXBean = ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class);
    private ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
    private RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
    private Runtime runtime = Runtime.getRuntime();
    /**
     * Divisor from bytes to MiB, for example a max heap of 2147483648 bytes / 1048576 = 2048.
     */
    private int mb = 1024 * 1024;
    /**
     * Upper bound for both backlogs. `consoleMessage` and `chatMessage` drop the entry at index 0
     * before adding once this size is reached, so the oldest entry goes first.
     */
    private int backLogCap = 200;
    private final MelviRa ca;
    /**
     * Backlog lists in arrival order. Console entries are [epoch millis, message], and chat
     * entries are stored exactly as passed to `chatMessage`.
     */
    protected List<JSONArray> chatCache = new ArrayList<>(backLogCap);
    protected List<JSONArray> consoleCache = new ArrayList<>(backLogCap);
    private String serverOverview;
    private JSONArray chatBacklog;
    private final Server server;
    public ServerHandler(MelviRa ca) {
        this.ca = ca;
        server = ca.getServer();
    }
    /**
     * `uid` must be a UUID string, since `UUID.fromString` throws on a malformed value. Only an
     * online player is found this way; anyone else gets an object holding only the error code
     * NOPLAYER.
     */
    public JSONObject getPlayerData(String uid) {
        Player player = server.getPlayer(UUID.fromString(uid));
        if (player == null) return new JSONObject("{\"error\":\"NOPLAYER\"}");
        JSONObject object = new JSONObject();
        object.put("nm", player.getName());
        object.put("uid", player.getUniqueId());
        object.put("hl", player.getHealth());
        object.put("fl", player.getFoodLevel());
        object.put("fp", player.getFirstPlayed());
        object.put("gm", player.getGameMode().toString());
        object.put("lv", player.getLevel());
        object.put("locX", player.getLocation().getX());
        object.put("locY", player.getLocation().getY());
        object.put("locZ", player.getLocation().getZ());
        object.put("exh", player.getExhaustion());
        object.put("exp", player.getExp());
        object.put("pt", player.getPlayerTime());
        object.put("texp", player.getTotalExperience());
        return object;
    }
    /**
     * One entry per loaded world, keyed by world name. `pl` is a nested array of [name, uuid]
     * pairs and `sploc` holds the x/y/z of the spawn point.
     */
    public JSONObject getWorlds() {
        JSONObject o = new JSONObject();
        for (World world : server.getWorlds()) {
            JSONObject w = new JSONObject();
            w.put("na", world.getName());
            w.put("uid", world.getUID());
            w.put("cgs", world.canGenerateStructures());
            w.put("aas", world.getAllowAnimals());
            w.put("ams", world.getAllowMonsters());
            w.put("amsl", world.getAmbientSpawnLimit());
            w.put("ansl", world.getAnimalSpawnLimit());
            w.put("env", world.getEnvironment().toString());
            w.put("t", world.getTime());
            w.put("gr", world.getGameRules());
            w.put("dif", world.getDifficulty().toString());
            w.put("es", world.getEntities().size());
            w.put("lcs", world.getLoadedChunks().length);
            w.put("mh", world.getMaxHeight());
            w.put("ksim", world.getKeepSpawnInMemory());
            w.put("msl", world.getMonsterSpawnLimit());
            w.put("pl", getArrayOfPlayerNames(world.getPlayers()));
            w.put("pvp", world.getPVP());
            w.put("sl", world.getSeaLevel());
            w.put("seed", world.getSeed());
            w.put("wasl", world.getWaterAnimalSpawnLimit());
            w.put("wt", world.getWorldType().getName());
            w.put("as", world.isAutoSave());
            w.put("hs", world.hasStorm());
            w.put("it", world.isThundering());
            w.put("td", world.getThunderDuration());
            w.put("sploc", getObjectOfLocation(world.getSpawnLocation()));
            o.put(world.getName(), w);
        }
        return o;
    }
    public JSONObject getServerSettings() {
        JSONObject o = new JSONObject();
        o.put("ae", server.getAllowEnd());
        o.put("af", server.getAllowFlight());
        o.put("an", server.getAllowNether());
        o.put("bv", server.getBukkitVersion());
        o.put("ct", server.getConnectionThrottle());
        o.put("dg", server.getDefaultGameMode().name());
        o.put("it", server.getIdleTimeout());
        o.put("ip", server.getIp().equals("") ? "127.0.0.1" : server.getIp());
        o.put("mp", server.getMaxPlayers());
        o.put("md", server.getMotd());
        o.put("nm", server.getName());
        o.put("om", server.getOnlineMode());
        o.put("pt", server.getPort());
        o.put("si", server.getServerId());
        o.put("sm", server.getShutdownMessage());
        o.put("sr", server.getSpawnRadius());
        o.put("vn", server.getVersion());
        o.put("vd", server.getViewDistance());
        o.put("ws", server.getWarningState().name());
        o.put("hw", server.hasWhitelist());
        return o;
    }
    public JSONObject getObjectOfLocation(Location l) {
        JSONObject o = new JSONObject();
        o.put("x", l.getX());
        o.put("y", l.getY());
        o.put("z", l.getZ());
        return o;
    }
    /**
     * Each player becomes a two-element array [name, uuid]. The same shape is used for banned,
     * whitelisted and per-world player lists.
     */
    public JSONArray getArrayOfPlayerNames(Collection<? extends OfflinePlayer> players) {
        JSONArray array = new JSONArray();
        for (OfflinePlayer pl : players) {
            array.put(new JSONArray(new Object[]{pl.getName(), pl.getUniqueId()}));
        }
        return array;
    }
    /**
     * Each address becomes [ip, "ip-ban:" + ip], matching the player pair shape with the prefixed
     * string in the id slot. The pardon-ip action sends the same prefixed form.
     */
    public JSONArray getArrayOfIpBanned(Set<String> ipBans) {
        JSONArray array = new JSONArray();
        for (String s : ipBans) {
            array.put(new JSONArray(new Object[]{s, "ip-ban:" + s}));
        }
        return array;
    }
    /**
     * Entries are [name, uuid, host name of the connection address].
     * `InetSocketAddress.getHostName` may perform a reverse lookup when only an IP is known.
     */
    public JSONArray getArrayOfOnlinePlayers(Collection<? extends Player> players) {
        JSONArray array = new JSONArray();
        for (Player pl : players) {
            Object[] o = new Object[3];
            o[0] = pl.getName();
            o[1] = pl.getUniqueId();
            o[2] = pl.getAddress().getHostName();
            array.put(new JSONArray(o));
        }
        return array;
    }
    /**
     * The third slot is the fixed number 4, the same value the op action appends in
     * `commandAction`.
     */
    public JSONArray getArrayOfOnlineOpPlayers(Collection<? extends OfflinePlayer> players) {
        JSONArray array = new JSONArray();
        for (OfflinePlayer pl : players) {
            Object[] o = new Object[3];
            o[0] = pl.getName();
            o[1] = pl.getUniqueId();
            o[2] = 4;
            array.put(new JSONArray(o));
        }
        return array;
    }
    /**
     * Five-element [name, uuid, banned, whitelisted, op] array used as the target payload of every
     * player action in `commandAction`.
     */
    public JSONArray getOfflinePlayerAsObject (OfflinePlayer pl) {
        Object[] o = new Object[5];
        o[0] = pl.getName();
        o[1] = pl.getUniqueId();
        o[2] = pl.isBanned();
        o[3] = pl.isWhitelisted();
        o[4] = pl.isOp();
        return new JSONArray(o);
    }
    /**
     * Removing before adding keeps the list at or below 200. The pair is built once, so the cached
     * entry and the emitted event are the same array.
     */
    public void consoleMessage(String msg) {
        if (consoleCache.size() >= backLogCap) consoleCache.remove(0);
        JSONArray arr = new JSONArray(new Object[]{getTime(), msg});
        consoleCache.add(arr);
        ca.event("CONSOLE", arr);
    }
    /**
     * The caller's array is stored without copying, so later changes to it also show in the
     * backlog.
     */
    public void chatMessage(JSONArray arr) {
        if (chatCache.size() >= backLogCap) chatCache.remove(0);
        chatCache.add(arr);
        ca.event("CHAT", arr);
    }
    public JSONArray getPlayers() {
        return getArrayOfOnlinePlayers(server.getOnlinePlayers());
    }
    public JSONArray getPlayersOP() {
        return getArrayOfOnlineOpPlayers(server.getOperators());
    }
    public JSONArray getPlayersBanned() {
        return getArrayOfPlayerNames(server.getBannedPlayers());
    }
    public JSONArray getIpBanned() {
        return getArrayOfIpBanned(server.getIPBans());
    }
    public JSONArray getPlayersWhitelisted() {
        return getArrayOfPlayerNames(server.getWhitelistedPlayers());
    }
    /**
     * Current wall-clock time in milliseconds since the epoch, used as the console entry
     * timestamp.
     */
    private long getTime() {
        return new Date().getTime();
    }
    /*
        ap: availableProcessors
        sa: sys arch
        sn: sys name
        sv: sys version
        st: sys threads
     */
    public JSONObject getSystemInfo() {
        JSONObject o = new JSONObject();
        o.put("ap", runtime.availableProcessors());
        o.put("sa", operatingSystemMXBean.getArch());
        o.put("sn", operatingSystemMXBean.getName());
        o.put("sv", operatingSystemMXBean.getVersion());
        o.put("st", threadMXBean.getThreadCount());
        return o;
    }
    /**
     * `ut` is milliseconds since JVM start, `mm` is the max heap in MiB, and `mu`/`cu` are the
     * percentages computed by the stats handler.
     */
    public JSONObject getSystemMonitor() {
        JSONObject o = new JSONObject();
        o.put("ut", runtimeMXBean.getUptime());
        o.put("mu", ca.getStatsHandler().getRAMUsage());
        o.put("mm", runtime.maxMemory() / mb);
        o.put("cu", ca.getStatsHandler().getCPUUsage());
        return o;
    }
    /**
     * Each value is the stats handler's 12-slot rolling window, oldest first.
     */
    public JSONObject getSystemCharts() {
        JSONObject o = new JSONObject();
        o.put("pc", ca.getStatsHandler().getPlayerStats());
        o.put("tc", ca.getStatsHandler().getTPSStats());
        o.put("cc", ca.getStatsHandler().getCPUStats());
        o.put("rc", ca.getStatsHandler().getRAMStats());
        return o;
    }
    /**
     * A new outer array is built each call, but the inner entry arrays are the ones held in the
     * cache.
     */
    public JSONArray getChatBacklog() {
        JSONArray a = new JSONArray();
        for (JSONArray cm : chatCache) {
            a.put(cm);
        }
        return a;
    }
    public JSONArray getConsoleBacklog() {
        JSONArray a = new JSONArray();
        for (JSONArray cm : consoleCache) {
            a.put(cm);
        }
        return a;
    }
    /**
     * The payload puts uuid before name, the reverse of the argument order.
     */
    public void playerJoin(Object name, Object uuid, String addr, Boolean op, Boolean whitelisted, int oplevel) {
        ca.event("JOIN", new Object[]{uuid, name, addr, op, whitelisted, oplevel});
    }
    /**
     * QUIT payload is [uuid, name], the same order as the arguments.
     */
    public void playerQuit(Object uuid, Object name) {
        ca.event("QUIT", new Object[]{uuid, name});
    }
    /**
     * KICK payload is [uuid, name, banned].
     */
    public void playerKick(Object uuid, Object name, boolean banned) {
        ca.event("KICK", new Object[]{uuid, name, banned});
    }
    /**
     * All four keys are read with getters that throw `JSONException` when a key is absent.
     * `GameMode.valueOf` needs the exact enum name, such as "SURVIVAL". Setters run in order, so a
     * failure partway leaves the earlier changes applied.
     */
    public void setSettings(JSONObject obj) {
        server.setDefaultGameMode(GameMode.valueOf(obj.getString("dg")));
        server.setIdleTimeout(obj.getInt("it"));
        server.setSpawnRadius(obj.getInt("sr"));
        server.setWhitelist(obj.getBoolean("hw"));
    }
    /**
     * The world is chosen by its name in `na`. The time is read from `time`, not from the `t` key
     * that `getWorlds` writes, and the spawn point is taken as whole block coordinates.
     */
    public void setWorld(JSONObject obj) {
        World w = server.getWorld(obj.getString("na"));
        w.setAutoSave(obj.getBoolean("as"));
        w.setDifficulty(Difficulty.valueOf(obj.getString("dif")));
        w.setTime(obj.getInt("time"));
        w.setPVP(obj.getBoolean("pvp"));
        w.setSpawnLocation(obj.getInt("spawn-x"), obj.getInt("spawn-y"), obj.getInt("spawn-z"));
        w.setAnimalSpawnLimit(obj.getInt("ansl"));
        w.setWaterAnimalSpawnLimit(obj.getInt("wasl"));
        w.setMonsterSpawnLimit(obj.getInt("msl"));
        w.setAmbientSpawnLimit(obj.getInt("amsl"));
    }
    public void command(String cmd) {
        cmd = cmd.startsWith("/") ? cmd.substring(1) : cmd;
        String[] split = cmd.split(" ");
        if (split.length > 1) {
            if (split[0].equals("op") || split[0].equals("deop") || split[0].equals("kick") || split[0].equals("ban") || split[0].equals("pardon") || split[0].equals("whitelist")) {
                if (split[1] != null) {
                    if (split[1].equals("add") || split[1].equals("remove")) {
                        if (split.length > 2 && split[2] != null) {
                            commandAction(split[0] + "-" + split[1], getPlayer(split[2]));
                        }
                    }else {
                        commandAction(split[0], getPlayer(split[1]));
                    }
                }
            } else if ((split[0].equals("pardon-ip") || split[0].equals("ban-ip")) && split[1] != null) {
                commandAction(split[0], split[1]);
            }
        }
    }
    /**
     * Each case sends one "action-s" message whose `action` value is the command and whose data
     * starts with true. Player cases then add the five-element player array, op also appends 4,
     * whitelist keys are sent as "whitelist"/"unwhitelist", and pardon-ip adds the "ip-ban:"
     * prefix. A key with no case sends nothing.
     */
    private void commandAction(String s, Object data) {
        switch (s) {
            case "op":
                ca.getClient().send(createJsonEventObject("action-s", "action", s, new Object[]{true, getOfflinePlayerAsObject((OfflinePlayer) data), 4}, null).toString());
                break;
            case "deop":
                ca.getClient().send(createJsonEventObject("action-s", "action", s, new Object[]{true, getOfflinePlayerAsObject((OfflinePlayer) data)}, null).toString());
                break;
            case "kick":
                ca.getClient().send(createJsonEventObject("action-s", "action", s, new Object[]{true, getOfflinePlayerAsObject((OfflinePlayer) data)}, null).toString());
                break;
            case "ban":
                ca.getClient().send(createJsonEventObject("action-s", "action", s, new Object[]{true, getOfflinePlayerAsObject((OfflinePlayer) data)}, null).toString());
                break;
            case "ban-ip":
                ca.getClient().send(createJsonEventObject("action-s", "action", s, new Object[]{true, data}, null).toString());
                break;
            case "pardon":
                ca.getClient().send(createJsonEventObject("action-s", "action", s, new Object[]{true, getOfflinePlayerAsObject((OfflinePlayer) data)}, null).toString());
                break;
            case "pardon-ip":
                ca.getClient().send(createJsonEventObject("action-s", "action", s, new Object[]{true, "ip-ban:" + data}, null).toString());
                break;
            case "whitelist-add":
                ca.getClient().send(createJsonEventObject("action-s", "action", "whitelist", new Object[]{true, getOfflinePlayerAsObject((OfflinePlayer) data)}, null).toString());
                break;
            case "whitelist-remove":
                ca.getClient().send(createJsonEventObject("action-s", "action", "unwhitelist", new Object[]{true, getOfflinePlayerAsObject((OfflinePlayer) data)}, null).toString());
                break;
        }
    }

    /**
     * A 36-character string is parsed as a UUID, the length of the canonical hyphenated form. An
     * online player is preferred over the offline record, and a parse failure yields null. Any
     * other string is looked up as a name, online first, then offline.
     */
    private OfflinePlayer getPlayer(String s) {
        if (s.length() == 36) {
            try {
                UUID uuid = UUID.fromString(s);
                return server.getPlayer(uuid) == null ? server.getOfflinePlayer(uuid) : server.getPlayer(uuid);
            } catch (Exception e) {
                return null;
            }
        } else {
            return server.getPlayer(s) == null ? server.getOfflinePlayer(s) : server.getPlayer(s);
        }
    }

    /**
     * Builds {"type": type, name: nameSpecific, "data": data}, adding "sender" only when it is
     * non-null. For example, ("action-s", "action", "kick", arr, null) gives
     * {"type":"action-s","action":"kick","data":arr}.
     */
    public JSONObject createJsonEventObject(String type, String name, String nameSpecific, Object data, String sender) {
        JSONObject o = new JSONObject();
        o.put("type", type);
        o.put(name, nameSpecific);
        o.put("data", data);
        if (sender != null) o.put("sender", sender);
        return o;
    }
}
