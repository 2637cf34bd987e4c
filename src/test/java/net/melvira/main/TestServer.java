package net.melvira.main;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.bukkit.Server;
import org.json.JSONObject;
import org.junit.jupiter.api.function.Executable;

import standin.Panel;

/**
 * Runs the plug-in from target/classes in the server stand-in, as a server loads it (plugin.yml, onLoad,
 * onEnable), in a new folder under target/servers, with the panel stand-in as its peer.
 */
final class TestServer {
    static final Panel PANEL;

    static {
        try {
            PANEL = new Panel();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    final Server server;
    final MelviRa ca;

    /** With a null uuid, no ids are stored. */
    TestServer(String uuid, String authtoken) throws Exception {
        File folder = new File("target/servers/" + UUID.randomUUID());
        if (uuid != null) {
            File config = new File(folder, "plugins/MelviRa/config.yml");
            config.getParentFile().mkdirs();
            Files.writeString(config.toPath(), "uuid: " + uuid + "\nauthtoken: " + authtoken + "\n");
        }
        while (PANEL.next(0) != null) {
        }
        server = new Server(folder);
        ca = (MelviRa) server.start(new File("target/classes")).get(0);
    }

    boolean printedOnConsole(String text) {
        return ca.getServerHandler().getConsoleBacklog().toString().contains(text);
    }

    /** The next line that the panel receives with fragment in it; earlier ones are passed over. */
    static JSONObject await(String fragment) throws InterruptedException {
        for (String line; (line = PANEL.next(40)) != null;) {
            if (line.contains(fragment)) {
                return new JSONObject(line);
            }
        }
        return fail("the panel received no line with " + fragment);
    }

    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** What players were sent while action ran. */
    static String printed(Executable action) throws Throwable {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            action.execute();
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }
}
