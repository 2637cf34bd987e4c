/*
 * Samples server ticks, heap use, CPU load and online player count, and turns them into rolling
 * 12-slot histories. A repeating server task counts ticks. A once-per-second `Timer` adds the tick
 * count and the other readings to running totals, and a five-minute `Timer` averages those totals
 * into the newest slot, dropping the oldest. The getters return either the newest slot or, before
 * the first five-minute run, the average of the samples taken so far.
 */
package net.melvira.main;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.bukkit.Bukkit;
import org.json.JSONArray;

public class StatsHandler {
    private final MelviRa ca;
    private Timer tpsTimer;
    private Timer statsTimer;
    private List<Integer> playerStats;
    private List<Integer> cpuStats;
    private List<Integer> ramStats;
    private List<Integer> tpsStats;
    /**
     * Seed for all four histories. The `ArrayList` constructor copies it, so each list grows and
     * shrinks on its own while staying at 12 entries.
     */
    private final Integer[] emptyArray = new Integer[] {0,0,0,0,0,0,0,0,0,0,0,0};
    private Runtime runtime = Runtime.getRuntime();
    private OperatingSystemMXBean operatingSystemMXBean = ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class);
    private int mb = 1024 * 1024;
    private int tpsCounter = 0;
    private int maxMemory;

    private int totalTps = 0;
    private int totalRam = 0;
    private int totalCpu = 0;
    private int totalPlayers = 0;
    private int totalEntries = 0;
    private int totalStatsRuns = 0;
    public StatsHandler(MelviRa ca) {
        this.ca  = ca;
        playerStats = new ArrayList<>(Arrays.asList(emptyArray));
        cpuStats = new ArrayList<>(Arrays.asList(emptyArray));
        ramStats = new ArrayList<>(Arrays.asList(emptyArray));
        tpsStats = new ArrayList<>(Arrays.asList(emptyArray));
        maxMemory = Math.round(runtime.maxMemory() / mb);
        startTimers();
    }
    private void startTimers() {
        // Runs on the server thread every tick, starting immediately. The per-second sampler reads
        // and resets this count, which gives ticks per second.
        ca.getServer().getScheduler().scheduleSyncRepeatingTask(ca, new Runnable() {
            @Override
            public void run() {
                tpsCounter++;
            }
        }, 0L, 1L);
        tpsTimer = new Timer();
        tpsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                totalTps = totalTps + tpsCounter;
                tpsCounter = 0;
                // Percentage of max heap in use, for example max 1024 MiB with 256 MiB in use gives
                // 256 / 1024 * 100 = 25.
                totalRam = totalRam + (int) Math.round((double) ((runtime.totalMemory() - runtime.freeMemory()) / mb) / maxMemory * 100.0);
                // Uses the system load average times 100 when the OS reports one. When it returns
                // -1, it falls back to the system CPU load fraction times 100.
                totalCpu = totalCpu + (int) Math.round(operatingSystemMXBean.getSystemLoadAverage() == -1 ? operatingSystemMXBean.getSystemCpuLoad() * 100.0 : operatingSystemMXBean.getSystemLoadAverage() * 100.0);
                totalPlayers = totalPlayers + Bukkit.getOnlinePlayers().size();
                totalEntries++;
            }
        }, 0L, 1000L);
        statsTimer = new Timer();
        // The first run comes after 300.5 seconds, then one every 300 seconds, so 12 slots span
        // one hour.
        statsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Sums are divided by a fixed 300 rather than `totalEntries`. For example, 300
                // samples of 20 ticks give 6000 / 300.0 = 20.
                int tpsDiv = (int) Math.round(totalTps / 300.0);
                int ramDiv = (int) Math.round(totalRam / 300.0);
                int cpuDiv = (int) Math.round(totalCpu / 300.0);
                int playerDiv = (int) Math.round(totalPlayers / 300.0);
                totalTps = 0;
                totalRam = 0;
                totalCpu = 0;
                totalPlayers = 0;
                totalEntries = 0;
                // Removing index 0 and appending keeps each list at 12 entries, with the newest
                // value at index 11.
                tpsStats.remove(0);
                tpsStats.add(tpsDiv);
                ramStats.remove(0);
                ramStats.add(ramDiv);
                cpuStats.remove(0);
                cpuStats.add(cpuDiv);
                playerStats.remove(0);
                playerStats.add(playerDiv);
                totalStatsRuns++;
            }
        }, 1000L * 300L + 500L, 1000L * 300L);
    }
    public JSONArray getPlayerStats() {
        return getArrayOfList(playerStats);
    }
    public JSONArray getTPSStats() {
        return getArrayOfList(tpsStats);
    }
    public JSONArray getCPUStats() {
        return getArrayOfList(cpuStats);
    }
    public JSONArray getRAMStats() {
        return getArrayOfList(ramStats);
    }
    public int getCPUUsage() {
        // After the first five-minute run, this returns slot 11. Before it, this returns the
        // running average, for example 150 over 3 samples gives 50.
        return Math.abs(totalStatsRuns > 0 ? cpuStats.get(11) : (int) Math.round(totalCpu / (double) totalEntries));
    }
    public int getRAMUsage() {
        return totalStatsRuns > 0 ? ramStats.get(11) : (int) Math.round(totalRam / (double) totalEntries);
    }
    public int getTPS() {
        return totalStatsRuns > 0 ? tpsStats.get(11) : (int) Math.round(totalTps / (double) totalEntries);
    }
    public JSONArray getArrayOfList(List<Integer> list) {
        JSONArray arr = new JSONArray();
        for (Integer i : list) arr.put(i);
        return arr;
    }
    /**
     * Cancels both `Timer` threads.
     */
    public void kill() {
        tpsTimer.cancel();
        statsTimer.cancel();
    }
}
