package net.melvira.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The plug-in in the server stand-in: enabling, /ca, stats and disabling. */
class MelviRaTest {
    private TestServer t;

    @AfterEach
    void stop() {
        t.server.stop();
    }

    /**
     * Counts live threads whose names start with Timer-, the default names java.util.Timer gives
     * its threads, so a difference between two counts is the number of timers started or stopped
     * in between.
     */
    private static long timers() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("Timer-")).count();
    }

    @Test
    void enableWritesEmptyIdsAndHintAndDisableStopsTimers() throws Exception {
        // Taken before the server starts, since other tests' timers may still be ending; later
        // checks compare against this base, not against zero.
        long timers = timers();
        t = new TestServer(null, null);
        String config = Files.readString(new File(t.server.getWorldContainer(), "plugins/MelviRa/config.yml").toPath());
        assertTrue(config.contains("uuid: ''") && config.contains("authtoken: ''"), config);
        assertTrue(t.printedOnConsole("You need to activate the plugin with '/ca activate'"));
        // Enabling must have started exactly two timers above the base.
        assertEquals(timers + 2, timers());
        t.server.stop();
        // Timer threads end some time after being cancelled, so the count is polled until it falls
        // back to the base.
        TestServer.until(() -> timers() == timers);
    }

    @Test
    void consoleCaPrintsHintColoursAndStoredLink() throws Exception {
        t = new TestServer("u1", "t1");
        t.server.console("ca");
        assertTrue(t.printedOnConsole("Visit panel.example for more information!"));
        t.server.console("ca test");
        assertTrue(t.printedOnConsole(ChatColor.AQUA + "AQUA" + ChatColor.BLACK + "BLACK"));
        t.server.console("ca activate");
        TestServer.until(() -> t.printedOnConsole("https://app.panel.example/a/u1/t1"));
    }

    @Test
    void playerActivateGivesTwoLinksOnlyWithPermission() throws Throwable {
        t = new TestServer("u1", "t1");
        Player steve = t.server.join("Steve", true);
        Player alex = t.server.join("Alex", false);
        String links = TestServer.printed(() -> {
            steve.chat("/ca activate");
            Thread.sleep(1000); // the activation link comes from a task off the server thread
        });
        // Players' messages show in the captured output as lines of the form "to Name: ..."; the
        // op player Steve must get two lines that open with a brace, and between them they must
        // carry both links.
        assertEquals(2, links.lines().filter(line -> line.startsWith("to Steve: {")).count(), links);
        assertTrue(links.contains("\"value\":\"https://panel.example/\"") && links.contains("\"value\":\"https://app.panel.example/a/u1/t1\""), links);
        // Alex is not op, so the command must send him nothing at all.
        assertEquals("", TestServer.printed(() -> alex.chat("/ca activate")));
    }

    @Test
    void statsSampleTicksAndHeapInUse() throws Exception {
        t = new TestServer(null, null);
        // Four seconds gives the stats handler time to sample ticks before they are read.
        Thread.sleep(4000);
        StatsHandler stats = t.ca.getStatsHandler();
        assertTrue(stats.getTPS() >= 10 && stats.getTPS() <= 21, "TPS " + stats.getTPS());
        Runtime runtime = Runtime.getRuntime();
        // Heap in use as a whole percent of the maximum, rounded down: with 300 MB total, 100 MB
        // free and 1000 MB max this gives 20; the handler's figure may differ by up to 10 points
        // because the heap changes between samples.
        long used = (runtime.totalMemory() - runtime.freeMemory()) * 100 / runtime.maxMemory();
        assertTrue(Math.abs(stats.getRAMUsage() - used) <= 10, "RAM " + stats.getRAMUsage() + "%, in use " + used + "%");
    }
}
