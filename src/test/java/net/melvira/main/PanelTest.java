package net.melvira.main;

import static net.melvira.main.TestServer.PANEL;
import static net.melvira.main.TestServer.await;
import static net.melvira.main.TestServer.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntSupplier;

import org.apache.logging.log4j.LogManager;
import org.bukkit.Difficulty;
import org.bukkit.GameMode;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The plug-in in the server stand-in, driven by the panel stand-in. */
class PanelTest {
    private TestServer t;

    /**
     * PANEL outlives each test, so a greeting that a test changed is restored before the next test
     * builds its server.
     */
    @AfterEach
    void stop() {
        PANEL.greeting = "auth";
        t.server.stop();
    }

    /** Starts with stored ids and waits for the plug-in's auth line. */
    private Server connected() throws Exception {
        t = new TestServer("u1", "t1");
        await("\"type\":\"auth\"");
        return t.server;
    }

    /**
     * The uuid is put into the JSON unescaped, so it must hold no quote; ip-ban uses the same
     * field to pass ip:uuid.
     */
    private static void action(String action, String uuid) throws Exception {
        PANEL.send("{\"type\":\"action\",\"action\":\"" + action + "\",\"uuid\":\"" + uuid + "\",\"sender\":\"web\"}");
    }

    /**
     * Checks the reply shape shared by all actions, the sender echoed as web and a first data
     * entry of true, then returns the whole reply so a test can check its other entries.
     */
    private static JSONObject answer(String action) throws Exception {
        JSONObject answer = await("\"action\":\"" + action + "\"");
        assertEquals("web", answer.getString("sender"));
        assertTrue(answer.getJSONArray("data").getBoolean(0));
        return answer;
    }

    /** A ping is answered after the lines before it are handled. */
    private static void ping() throws Exception {
        PANEL.send("{\"type\":\"ping\",\"sender\":\"p1\"}");
        assertEquals("p1", await("\"type\":\"ping\"").getString("sender"));
    }

    @Test
    void activationStoresIssuedIdsAndConnectsWithThem() throws Exception {
        t = new TestServer(null, null);
        // While the lock is held, the panel's activation service is kept waiting; the console
        // command must still return within five seconds, so it cannot block on that service.
        PANEL.activation.lock();
        try {
            assertTimeoutPreemptively(Duration.ofSeconds(5), () -> t.server.console("ca activate"), "the command waits for the activation service");
        } finally {
            PANEL.activation.unlock();
        }
        // Once the lock is released, the issued ids arrive in the plug-in's auth line; the test
        // then checks that the same ids were written to config.yml and built into the link on the
        // console.
        JSONObject auth = await("\"type\":\"auth\"");
        String uuid = auth.getString("uuid");
        String token = auth.getString("authtoken");
        assertFalse(uuid.isEmpty() || token.isEmpty());
        String config = Files.readString(new File(t.server.getWorldContainer(), "plugins/MelviRa/config.yml").toPath());
        assertTrue(config.contains("uuid: " + uuid) && config.contains("authtoken: " + token), config);
        until(() -> t.printedOnConsole("https://app.panel.example/a/" + uuid + "/" + token));
    }

    @Test
    void lostConnectionIsToldAndTriedAgain() throws Exception {
        // With hello as the greeting the connection is lost, which must be reported on the
        // console; once auth is restored, the retry must succeed with the stored uuid.
        PANEL.greeting = "hello";
        t = new TestServer("u1", "t1");
        until(() -> t.printedOnConsole("Lost connection to CA Server"));
        PANEL.greeting = "auth";
        assertEquals("u1", await("\"type\":\"auth\"").getString("uuid"));
        // Splitting the backlog text at each report gives one more piece than there are reports,
        // as long as text follows the last one: 3 pieces means two losses, the first from the
        // hello greeting and the second from drop.
        IntSupplier told = () -> t.ca.getServerHandler().getConsoleBacklog().toString().split("to CA Server").length;
        PANEL.drop();
        until(() -> told.getAsInt() == 3);
        t.server.stop();
        // Half a second gives any late report time to arrive before the count is checked a second
        // time.
        Thread.sleep(500);
        assertEquals(3, told.getAsInt(), "each loss told once, none on disable");
    }

    @Test
    void initSendsStateAndBacklogsThenEvents() throws Exception {
        Server server = connected();
        // Chat sent before init must appear in the chat backlog chb, and the join must appear in
        // the console backlog cob.
        server.join("Steve", true).chat("before init");
        PANEL.send("{\"type\":\"init\",\"sender\":\"web\"}");
        JSONObject init = await("\"type\":\"init\"");
        assertTrue(init.keySet().containsAll(List.of("si", "sm", "sc", "ss", "plop", "plba", "plipb", "plwl", "pl", "chb", "cob")));
        assertEquals(12, init.getJSONObject("sc").getJSONArray("tc").length());
        assertTrue(init.getJSONArray("chb").toString().contains("before init"));
        assertTrue(init.getJSONArray("cob").toString().contains("Steve joined the game"));
        assertTrue(init.getJSONArray("plop").toString().contains("Steve"));
        // After init, each event reaches the panel as its own line, named JOIN, CHAT, QUIT, KICK
        // or CONSOLE.
        Player alex = server.join("Alex", false);
        assertTrue(await("\"JOIN\"").toString().contains("Alex"));
        alex.chat("after init");
        assertEquals("CHAT", await("after init").getString("en"));
        server.quit(alex);
        assertTrue(await("\"QUIT\"").toString().contains("Alex"));
        server.getPlayer("Steve").kickPlayer("bye");
        assertTrue(await("\"KICK\"").toString().contains("Steve"));
        server.console("hello console");
        assertEquals("CONSOLE", await("Unknown command").getString("en"));
        // Output written straight to log4j, bypassing the server, must also reach the panel, with
        // the {} placeholder already filled in as Alex.
        LogManager.getRootLogger().info("{} waves", "Alex");
        assertEquals("CONSOLE", await("Alex waves").getString("en"));
    }

    @Test
    void requestsAnswerWorldsSettingsAndPlayerData() throws Exception {
        Server server = connected();
        Player steve = server.join("Steve", false);
        PANEL.send("{\"type\":\"request\",\"request\":\"worlds\"}");
        assertEquals(64, await("\"worlds\"").getJSONObject("data").getJSONObject("world").getJSONObject("sploc").getInt("y"));
        PANEL.send("{\"type\":\"ca\",\"request\":\"settings\"}");
        assertEquals(16, await("\"settings\"").getJSONObject("data").getInt("sr"));
        // new UUID(0, 1) belongs to no online player, so the reply must carry the error NOPLAYER
        // in place of player data.
        PANEL.send("{\"type\":\"request\",\"request\":\"playerdata\",\"uid\":\"" + new UUID(0, 1) + "\"}");
        assertEquals("NOPLAYER", await("\"playerdata\"").getJSONObject("data").getString("error"));
        PANEL.send("{\"type\":\"request\",\"request\":\"playerdata\",\"uid\":\"" + steve.getUniqueId() + "\"}");
        assertEquals("Steve", await("\"playerdata\"").getJSONObject("data").getString("nm"));
    }

    @Test
    void actionsChangeTheServerAndAreAnswered() throws Exception {
        Server server = connected();
        Player steve = server.join("Steve", false);
        Player alex = server.join("Alex", false);
        String id = steve.getUniqueId().toString();
        action("kick", id);
        assertEquals(id, answer("kick").getJSONArray("data").getString(1));
        until(() -> !steve.isOnline());
        action("ban", id);
        answer("ban");
        until(steve::isBanned);
        action("unban", id);
        answer("unban");

        // Steve joins again under the same name and so gets the same uuid; banning a player who is
        // online must both ban him and remove him from the server.
        server.join("Steve", false);
        action("ban", id);
        answer("ban");
        until(() -> steve.isBanned() && !steve.isOnline() && server.getBannedPlayers().contains(steve));
        action("unban", id);
        answer("unban");
        assertFalse(steve.isBanned());

        // ip-ban takes ip:uuid in the uuid field; the answer carries only the ip, and the player
        // with that uuid, who is online here, must be removed.
        action("ip-ban", "127.0.0.9:" + alex.getUniqueId());
        assertEquals("127.0.0.9", answer("ip-ban").getJSONArray("data").getString(1));
        until(() -> server.getIPBans().equals(Set.of("127.0.0.9")) && !alex.isOnline());
        action("ip-unban", "127.0.0.9");
        // The unban answer names the ban it lifted, with an ip-ban: prefix in front of the ip.
        assertEquals("ip-ban:127.0.0.9", answer("ip-unban").getJSONArray("data").getString(1));
        assertTrue(server.getIPBans().isEmpty());

        action("op", id);
        assertEquals(4, answer("op").getJSONArray("data").getInt(2));
        assertTrue(server.getOperators().contains(steve));
        action("deop", id);
        answer("deop");
        assertFalse(steve.isOp());

        action("whitelist", id);
        answer("whitelist");
        assertTrue(server.getWhitelistedPlayers().contains(steve));
        action("unwhitelist", id);
        answer("unwhitelist");
        assertFalse(steve.isWhitelisted());
    }

    @Test
    void chatReachesThePlayers() throws Throwable {
        Server server = connected();
        Player steve = server.join("Steve", false);
        server.join("Alex", false);
        String printed = TestServer.printed(() -> {
            PANEL.send("{\"type\":\"action\",\"action\":\"chat\",\"ch\":\"global\",\"msg\":\"hello all\",\"uname\":\"Admin\"}");
            // Without the ping, the broadcast might be printed after System.out is restored, and
            // so would be missing from the capture.
            ping();
        });
        assertTrue(printed.contains("to Steve: [Admin] hello all") && printed.contains("to Alex: [Admin] hello all"), printed);
        // The panel's message must also be added to the chat backlog, under the name given in
        // uname.
        assertTrue(t.ca.getServerHandler().getChatBacklog().toString().contains("[\"Admin\",\"ca\",\"hello all\"]"));
        printed = TestServer.printed(() -> {
            PANEL.send("{\"type\":\"action\",\"action\":\"chat\",\"ch\":\"private\",\"uid\":\"" + steve.getUniqueId() + "\",\"msg\":\"psst\",\"uname\":\"Admin\"}");
            ping();
        });
        // A private line goes only to the player named by uid, so exactly one captured line may
        // begin with "to ".
        assertEquals(List.of("to Steve: [Admin] psst"), printed.lines().filter(line -> line.startsWith("to ")).toList());
    }

    @Test
    void consoleSaveAndPing() throws Exception {
        Server server = connected();
        // An init with no sender and an action with no action name must not stop the handler,
        // because the console action sent after them must still run.
        PANEL.send("{\"type\":\"init\"}");
        await("\"type\":\"init\"");
        PANEL.send("{\"type\":\"action\"}");
        PANEL.send("{\"type\":\"action\",\"action\":\"console\",\"msg\":\"ca test\"}");
        // ca test prints every colour name, so YELLO matches its output, which reaches the panel
        // as a CONSOLE event.
        assertEquals("CONSOLE", await("YELLO").getString("en"));

        // hw true switches the whitelist on; the world save finds the world by na and moves its
        // spawn to spawn-x, spawn-y and spawn-z.
        PANEL.send("{\"type\":\"action\",\"action\":\"save\",\"property\":\"settings\",\"data\":{\"dg\":\"CREATIVE\",\"it\":5,\"sr\":3,\"hw\":true}}");
        PANEL.send("{\"type\":\"action\",\"action\":\"save\",\"property\":\"world\",\"data\":{\"na\":\"world\",\"as\":false,\"dif\":\"HARD\","
                + "\"time\":6000,\"pvp\":false,\"spawn-x\":1,\"spawn-y\":70,\"spawn-z\":2,\"ansl\":1,\"wasl\":2,\"msl\":3,\"amsl\":4}}");
        // Saves send no reply, so the ping waits until both saves are applied before the server is
        // read.
        ping();
        assertEquals(GameMode.CREATIVE, server.getDefaultGameMode());
        assertTrue(server.getIdleTimeout() == 5 && server.getSpawnRadius() == 3 && server.hasWhitelist());
        World world = server.getWorld("world");
        assertEquals(Difficulty.HARD, world.getDifficulty());
        assertTrue(!world.isAutoSave() && !world.getPVP() && world.getTime() == 6000 && world.getSpawnLocation().getY() == 70);
        assertTrue(world.getAnimalSpawnLimit() == 1 && world.getWaterAnimalSpawnLimit() == 2 && world.getMonsterSpawnLimit() == 3 && world.getAmbientSpawnLimit() == 4);
    }

    @Test
    void watchedCommandsSendTheirAction() throws Exception {
        Server server = connected();
        server.console("op Steve");
        JSONObject op = await("\"action-s\"");
        assertEquals("op", op.getString("action"));
        assertEquals("Steve", op.getJSONArray("data").getJSONArray(1).getString(0));
        server.console("ban-ip 127.0.0.9");
        assertEquals("[true,\"127.0.0.9\"]", await("\"ban-ip\"").getJSONArray("data").toString());
        server.join("Steve", true).chat("/whitelist add Alex");
        JSONObject whitelist = await("\"action-s\"");
        assertEquals("whitelist", whitelist.getString("action"));
        assertEquals("Alex", whitelist.getJSONArray("data").getJSONArray(1).getString(0));
    }
}
