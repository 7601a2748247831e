/*
 * Estimates the plugin's memory use from counts of dungeons and parties and from each instance's
 * world contents, and periodically writes summaries to ram-analysis.yml in the data folder. The
 * file's "enabled" flag persists the on/off state: startIfEnabled resumes sampling at startup, and
 * toggle flips it. While sampling runs, a repeating scheduler task calls sample, which adds to
 * running totals and maxima. Once the report interval has passed since periodStart, writeReport
 * prepends a report, trims the stored list, saves the file and resets the counters, which starts a
 * new period.
 */
package com.welnovia.instanceddungeons.memory;

import com.welnovia.instanceddungeons.InstancedDungeonsPlugin;
import com.welnovia.instanceddungeons.config.DungeonInstance;

import java.io.File;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.ChatColor;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.scheduler.BukkitTask;

public final class MemoryAnalyzer {

    private static final String ENABLED_MESSAGE = "RAM analysis enabled. Reports will be written to ram-analysis.yml.";
    private static final String DISABLED_MESSAGE = "RAM analysis disabled.";
    /**
     * Formats instants in the server's default time zone, with the zone's short name appended.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z", Locale.ROOT)
            .withZone(ZoneId.systemDefault());
    private static final long BYTES_PER_MIB = 1024L * 1024L;

    private final InstancedDungeonsPlugin plugin;
    private final File reportFile;
    /**
     * Per-dungeon launch counts and per-dungeon sample statistics for the current period, both
     * keyed by dungeon config name and cleared by resetCounters.
     */
    private final Map<String, Integer> launchesByDungeon = new ConcurrentHashMap<>();
    private final Map<String, RunningStats> estimatesByDungeon = new ConcurrentHashMap<>();

    /**
     * Non-null exactly while sampling is active; start, stop, toggle and recordLaunch use it to
     * tell whether analysis is on.
     */
    private BukkitTask sampleTask;
    /**
     * Wall-clock milliseconds at which the current period began; sample compares it against the
     * report interval.
     */
    private long periodStart;
    private int sampleCount;
    /**
     * Each pair is a running sum, later divided by sampleCount in summarize, plus the largest
     * single sample.
     */
    private long coreBytesTotal;
    private long coreBytesMax;
    private long instanceBytesTotal;
    private long instanceBytesMax;
    private long totalBytesTotal;
    private long totalBytesMax;
    private int launchCount;

    public MemoryAnalyzer(InstancedDungeonsPlugin plugin) {
        this.plugin = plugin;
        this.reportFile = new File(plugin.getDataFolder(), "ram-analysis.yml");
    }

    public void startIfEnabled() {
        // With no file, analysis was never enabled, so nothing starts and no file is created.
        if (!this.reportFile.isFile()) {
            return;
        }

        YamlConfiguration config = YamlConfiguration.loadConfiguration(this.reportFile);
        if (config.getBoolean("enabled", false)) {
            start();
        }
    }

    public synchronized void toggle(CommandSender sender) {
        // A null task means analysis is off. Turning it on persists enabled: true first; start
        // then prepares the config again before scheduling.
        if (this.sampleTask == null) {
            prepareConfig(true);
            start();
            sender.sendMessage(ChatColor.GREEN + ENABLED_MESSAGE);
            return;
        }

        // Cancelling before persisting false means counters for the unfinished period are not
        // written out.
        stop();
        prepareConfig(false);
        sender.sendMessage(ChatColor.YELLOW + DISABLED_MESSAGE);
    }

    public synchronized void stop() {
        if (this.sampleTask != null) {
            this.sampleTask.cancel();
        }
        // Cleared in every case so that later calls see the off state.
        this.sampleTask = null;
    }

    public void recordLaunch(DungeonInstance instance) {
        // Ignored while sampling is off, so launches before enabling never appear in any report.
        if (this.sampleTask == null || instance == null || instance.getConfig() == null) {
            return;
        }

        this.launchCount++;
        // merge inserts 1 for a new dungeon name or adds 1 to its existing count.
        this.launchesByDungeon.merge(instance.getConfig().getName(), 1, Integer::sum);
    }

    private synchronized void start() {
        // This guard prevents a second timer when startIfEnabled and toggle both call start.
        if (this.sampleTask != null) {
            return;
        }

        YamlConfiguration config = prepareConfig(true);
        // The interval is at least 10 seconds, so a configured 5 becomes 10; the default is 30.
        int intervalSeconds = Math.max(10, config.getInt("settings.sample-interval-seconds", 30));
        // Resetting before scheduling makes the first period start now, not at some earlier time.
        resetCounters();
        // Delays are in ticks at 20 per second: the first sample runs after 20 ticks (one second),
        // then every 30 × 20 = 600 ticks by default, on the main server thread.
        this.sampleTask = this.plugin.getServer().getScheduler().runTaskTimer(
                this.plugin,
                this::sample,
                20L,
                intervalSeconds * 20L
        );
    }

    private void sample() {
        long coreBytes = estimateCoreBytes();
        this.coreBytesTotal += coreBytes;
        this.coreBytesMax = Math.max(this.coreBytesMax, coreBytes);

        // Instances of the same dungeon are summed into one sample per name, so two copies
        // estimated at 1 MiB each record 2 MiB for that dungeon.
        Map<String, Long> instanceEstimates = new LinkedHashMap<>();
        for (DungeonInstance instance : this.plugin.getInstanceManager().getInstances()) {
            // Instances without a config have no name to group under and are skipped.
            if (instance == null || instance.getConfig() == null) {
                continue;
            }
            instanceEstimates.merge(
                    instance.getConfig().getName(),
                    estimateInstanceBytes(instance),
                    Long::sum
            );
        }

        long instanceBytes = 0L;
        for (Map.Entry<String, Long> entry : instanceEstimates.entrySet()) {
            long estimate = entry.getValue();
            instanceBytes += estimate;
            this.estimatesByDungeon
                    .computeIfAbsent(entry.getKey(), ignored -> new RunningStats())
                    .addSample(estimate);
        }

        this.instanceBytesTotal += instanceBytes;
        this.instanceBytesMax = Math.max(this.instanceBytesMax, instanceBytes);

        long totalBytes = coreBytes + instanceBytes;
        this.totalBytesTotal += totalBytes;
        this.totalBytesMax = Math.max(this.totalBytesMax, totalBytes);
        this.sampleCount++;

        // The file is reloaded on every sample, so edits to the report interval or other settings
        // take effect without a restart.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(this.reportFile);
        // The interval is at least 1 minute and is converted to milliseconds: the default 10 gives
        // 600,000.
        long reportIntervalMillis = Math.max(1L, config.getLong("settings.report-interval-minutes", 10L)) * 60_000L;
        // A report is written on the first sample at or after the interval. With 30-second samples
        // and 10-minute reports, that is about 20 samples per report.
        if (System.currentTimeMillis() - this.periodStart >= reportIntervalMillis) {
            writeReport(config);
        }
    }

    private long estimateCoreBytes() {
        // Fixed-cost model: 4 MiB base, 192 KiB per dungeon and 64 KiB per party. For example, 5
        // dungeons and 3 parties give 4096 + 960 + 192 = 5248 KiB, reported as 5.13 MiB.
        int dungeons = this.plugin.getDungeonManager().getAllDungeons().size();
        int parties = this.plugin.getPartyManager().getParties().size();
        long baseOverhead = 4L * BYTES_PER_MIB;
        long dungeonCost = dungeons * 192L * 1024L;
        long partyCost = parties * 64L * 1024L;
        return baseOverhead + dungeonCost + partyCost;
    }

    private long estimateInstanceBytes(DungeonInstance instance) {
        World world = instance.getWorld();
        if (world == null) {
            // A missing world is counted as the 256 KiB base alone.
            return 256L * 1024L;
        }

        // Charges 192 KiB per loaded chunk, 8 KiB per entity, 64 KiB per player and 4 KiB per
        // instance-tracked entity. For example, 10 chunks, 20 entities, 2 players and 5 tracked
        // entities give 256 + 1920 + 160 + 128 + 20 = 2484 KiB, about 2.43 MiB.
        long loadedChunks = world.getLoadedChunks().length * 192L * 1024L;
        long entities = world.getEntities().size() * 8L * 1024L;
        long players = world.getPlayers().size() * 64L * 1024L;
        long runtimeEntities = instance.getEntities().size() * 4L * 1024L;
        return (256L * 1024L) + loadedChunks + entities + players + runtimeEntities;
    }

    private synchronized void writeReport(YamlConfiguration config) {
        Map<String, Object> report = new LinkedHashMap<>();
        // One instant serves as both generated-at and the end of the period, so the two always
        // match.
        Instant generatedAt = Instant.now();

        // String.valueOf on an Instant gives ISO-8601 text, which formatTimestamp parses back and
        // renders in the local zone.
        report.put("generated-at", formatTimestamp(generatedAt));

        Map<String, Object> period = new LinkedHashMap<>();
        period.put("from", formatTimestamp(Instant.ofEpochMilli(this.periodStart)));
        period.put("to", formatTimestamp(generatedAt));
        period.put("samples", this.sampleCount);
        report.put("period", period);

        report.put("plugin-core-estimate", summarize(this.coreBytesTotal, this.coreBytesMax));
        report.put("active-instances-estimate", summarize(this.instanceBytesTotal, this.instanceBytesMax));
        report.put("plugin-and-instances-estimate", summarize(this.totalBytesTotal, this.totalBytesMax));

        Map<String, Object> instances = new LinkedHashMap<>();
        instances.put("launched-total", this.launchCount);
        // Copied so the report keeps its values after resetCounters clears the live map below.
        instances.put("launches-by-dungeon", new LinkedHashMap<>(this.launchesByDungeon));

        Map<String, Object> estimates = new LinkedHashMap<>();
        for (Map.Entry<String, RunningStats> entry : this.estimatesByDungeon.entrySet()) {
            Map<String, Object> dungeonStats = new LinkedHashMap<>();
            // The per-dungeon average covers only the samples in which that dungeon had an
            // instance, not every sample of the period.
            dungeonStats.put("average-mib", toMib(entry.getValue().average()));
            dungeonStats.put("maximum-mib", toMib(entry.getValue().max));
            estimates.put(entry.getKey(), dungeonStats);
        }
        instances.put("estimated-memory-by-dungeon", estimates);
        report.put("instances", instances);

        // Read before config.set replaces the list, so the previous reports can be carried over.
        List<Map<?, ?>> oldReports = config.getMapList("reports");
        List<Map<String, Object>> reports = new ArrayList<>();
        // The new report goes first, followed by the previous ones, each passed through
        // migrateReport.
        reports.add(report);
        for (Map<?, ?> oldReport : oldReports) {
            reports.add(migrateReport(oldReport));
        }

        // At least 1 report is kept, with a default of 144. Excess reports are cut from the end,
        // which holds the oldest; 144 reports at 10 minutes each is about 24 hours of history.
        int maxReports = Math.max(1, config.getInt("settings.max-stored-reports", 144));
        if (reports.size() > maxReports) {
            // Copying the subList detaches it from the longer backing list before it is stored.
            reports = new ArrayList<>(reports.subList(0, maxReports));
        }

        config.set("reports", reports);
        try {
            config.save(this.reportFile);
        } catch (Exception ex) {
            // A failed save is only logged; the counters are still reset below, so a new period
            // starts either way.
            this.plugin.getLogger().warning("Could not write ram-analysis.yml: " + ex.getMessage());
        }

        resetCounters();
    }

    private Map<String, Object> summarize(long totalBytes, long maxBytes) {
        Map<String, Object> summary = new LinkedHashMap<>();
        // Integer average in bytes, or 0 when there are no samples, which avoids dividing by zero.
        long averageBytes = this.sampleCount == 0 ? 0L : totalBytes / this.sampleCount;
        summary.put("average-mib", toMib(averageBytes));
        summary.put("maximum-mib", toMib(maxBytes));
        return summary;
    }

    // Reports in the older flat layout are converted to the nested layout; others only lose server-heap keys.
    private Map<String, Object> migrateReport(Map<?, ?> old) {
        // Any one of these keys marks the flat layout, whose keys hold literal dots such as
        // "core-plugin-estimate.avg-mib" as single map keys.
        boolean flatLayout = old.containsKey("timestamp")
                || old.containsKey("period-start")
                || old.containsKey("core-plugin-estimate.avg-mib")
                || old.containsKey("server-heap.avg-mib");
        if (!flatLayout) {
            // Reports already in the nested layout are copied, without any key that starts with
            // "server-heap.".
            LinkedHashMap<String, Object> cleaned = new LinkedHashMap<>();
            old.forEach((rawKey, value) -> {
                String key = String.valueOf(rawKey);
                if (!key.startsWith("server-heap.")) {
                    cleaned.put(key, value);
                }
            });
            return cleaned;
        }

        Map<String, Object> report = new LinkedHashMap<>();
        // ISO instants are reformatted, other text is kept as it is, and a missing value becomes
        // "unknown".
        report.put("generated-at", formatTimestamp(old.get("timestamp")));

        Map<String, Object> period = new LinkedHashMap<>();
        period.put("from", formatTimestamp(old.get("period-start")));
        period.put("to", formatTimestamp(old.get("timestamp")));
        // Flat fields are renamed into nested maps, with missing values defaulting to 0 or an
        // empty map. The old server-heap values are not carried over.
        period.put("samples", valueOrDefault(old, "samples", 0));
        report.put("period", period);

        Map<String, Object> core = new LinkedHashMap<>();
        core.put("average-mib", valueOrDefault(old, "core-plugin-estimate.avg-mib", 0));
        core.put("maximum-mib", valueOrDefault(old, "core-plugin-estimate.max-mib", 0));
        report.put("plugin-core-estimate", core);

        Map<String, Object> instances = new LinkedHashMap<>();
        instances.put("launched-total", valueOrDefault(old, "instances-launched-total", 0));
        instances.put("launches-by-dungeon", valueOrDefault(old, "dungeon-launches", Map.of()));
        instances.put("estimated-memory-by-dungeon", migrateInstanceEstimates(valueOrDefault(old, "dungeon-instance-estimates", Map.of())));
        report.put("instances", instances);
        return report;
    }

    private Object migrateInstanceEstimates(Object value) {
        // Anything that is not a map passes through unchanged.
        if (!(value instanceof Map<?, ?> estimates)) {
            return value;
        }

        Map<String, Object> migrated = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : estimates.entrySet()) {
            // Renames avg-mib and max-mib to average-mib and maximum-mib; entries that are not
            // maps are kept as they are.
            if (entry.getValue() instanceof Map<?, ?> oldStats) {
                Map<String, Object> stats = new LinkedHashMap<>();
                stats.put("average-mib", valueOrDefault(oldStats, "avg-mib", 0));
                stats.put("maximum-mib", valueOrDefault(oldStats, "max-mib", 0));
                migrated.put(String.valueOf(entry.getKey()), stats);
            } else {
                migrated.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        }
        return migrated;
    }

    private Object valueOrDefault(Map<?, ?> map, String key, Object defaultValue) {
        // Uses containsKey rather than a null check, so a key present with a null value returns
        // null, not the default.
        return map.containsKey(key) ? map.get(key) : defaultValue;
    }

    private String formatTimestamp(Object value) {
        // Text that Instant.parse rejects, including strings already in TIMESTAMP_FORMAT, is
        // returned unchanged. Repeated migrations therefore leave formatted timestamps stable.
        if (value == null) {
            return "unknown";
        }
        String raw = String.valueOf(value);
        try {
            return TIMESTAMP_FORMAT.format(Instant.parse(raw));
        } catch (RuntimeException ex) {
            return raw;
        }
    }

    /**
     * Loads the file, or an empty config if it is missing, sets the header and the enabled flag,
     * and fills in only the settings that are absent. It then migrates the stored reports, saves,
     * and returns the config for start to read.
     */
    private YamlConfiguration prepareConfig(boolean enabled) {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(this.reportFile);
        config.options().setHeader(List.of(
                "InstancedDungeons lightweight RAM analysis.",
                "Values cover only the plugin core and its dungeon instances.",
                "They are lightweight estimates based on retained plugin state, loaded chunks, entities and players.",
                "This analyzer never forces garbage collection or scans the JVM heap.",
                "Newest reports are stored first."
        ));
        config.set("enabled", enabled);
        if (!config.contains("settings.report-interval-minutes")) {
            config.set("settings.report-interval-minutes", 10);
        }
        if (!config.contains("settings.sample-interval-seconds")) {
            config.set("settings.sample-interval-seconds", 30);
        }
        if (!config.contains("settings.max-stored-reports")) {
            config.set("settings.max-stored-reports", 144);
        }
        if (!config.contains("reports")) {
            config.set("reports", new ArrayList<Map<String, Object>>());
        } else {
            List<Map<String, Object>> migrated = new ArrayList<>();
            for (Map<?, ?> oldReport : config.getMapList("reports")) {
                migrated.add(migrateReport(oldReport));
            }
            config.set("reports", migrated);
        }

        try {
            // Creates the data folder if it is absent, so save can create the file.
            this.reportFile.getParentFile().mkdirs();
            config.save(this.reportFile);
        } catch (Exception ex) {
            this.plugin.getLogger().warning("Could not save ram-analysis.yml: " + ex.getMessage());
        }

        return config;
    }

    private void resetCounters() {
        // The new period starts at reset time.
        this.periodStart = System.currentTimeMillis();
        this.sampleCount = 0;
        this.coreBytesTotal = 0L;
        this.coreBytesMax = 0L;
        this.instanceBytesTotal = 0L;
        this.instanceBytesMax = 0L;
        this.totalBytesTotal = 0L;
        this.totalBytesMax = 0L;
        // Launch counts reset too, so each report covers only the launches in its own period.
        this.launchCount = 0;
        this.launchesByDungeon.clear();
        this.estimatesByDungeon.clear();
    }

    private double toMib(long bytes) {
        // Rounds to two decimals: 1,572,864 bytes is exactly 1.5, and 1,000,000 bytes (0.9537 MiB)
        // becomes 0.95.
        return Math.round((bytes / (double) BYTES_PER_MIB) * 100.0D) / 100.0D;
    }

    /**
     * Per-dungeon accumulator; its average is the integer division of total by count, and 0 when
     * empty.
     */
    private static final class RunningStats {
        private long total;
        private long max;
        private int count;

        private void addSample(long value) {
            this.total += value;
            this.max = Math.max(this.max, value);
            this.count++;
        }

        private long average() {
            return this.count == 0 ? 0L : this.total / this.count;
        }
    }
}
