/*
 * Bootstraps the dungeon plugin. On enable it probes for optional plugins, builds the managers in
 * a fixed order, and registers the dungeon command and the listeners. It then starts repeating
 * tasks, bStats metrics, an asynchronous release check against the Modrinth API and a timed watch
 * for Multiverse-Core; on disable it shuts the managers down. Other classes reach the managers
 * through the static instance and getters, and read the dependency flags set during startup. They
 * also use the helpers here for debug logging, admin chat notices, upgrade prompts and per-dungeon
 * open and join permissions. The dependency flags must be set before listeners are registered, and
 * debug output stays silent until the config manager exists.
 */
package com.welnovia.instanceddungeons;

import com.welnovia.instanceddungeons.config.InstanceManager;
import com.welnovia.instanceddungeons.config.DungeonStarter;
import com.welnovia.instanceddungeons.reward.LootDistributor;
import com.welnovia.instanceddungeons.settings.ConfigManager;
import com.welnovia.instanceddungeons.settings.MessageManager;
import com.welnovia.instanceddungeons.listeners.RewardEditorListener;
import com.welnovia.instanceddungeons.listeners.ItemUseListener;
import com.welnovia.instanceddungeons.listeners.ArmorStandListener;
import com.welnovia.instanceddungeons.listeners.CostChestListener;
import com.welnovia.instanceddungeons.listeners.TntListener;
import com.welnovia.instanceddungeons.listeners.LootTriggerListener;
import com.welnovia.instanceddungeons.listeners.BlockProtectionListener;
import com.welnovia.instanceddungeons.listeners.BlockInteractionListener;
import com.welnovia.instanceddungeons.listeners.EditorParticles;
import com.welnovia.instanceddungeons.listeners.LootChestListener;
import com.welnovia.instanceddungeons.listeners.PlayerQuitListener;
import com.welnovia.instanceddungeons.listeners.PlayerDeathListener;
import com.welnovia.instanceddungeons.listeners.CommandRestrictionListener;
import com.welnovia.instanceddungeons.listeners.PlayerJoinListener;
import org.bstats.bukkit.Metrics;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * InstancedDungeons - Main Plugin Class
 */
public class InstancedDungeonsPlugin extends JavaPlugin {

    /**
     * Assigned at the very start of onEnable and returned by getInstance; it is null before the
     * plugin is enabled.
     */
    private static InstancedDungeonsPlugin instance;
    /**
     * Page opened by the bold clickable button that sendProUpgradeLink sends.
     */
    public static final String PRO_UPGRADE_URL = "https://builtbybit.com/resources/instanceddungeons-pro.112271/";

    private ConfigManager configManager;
    private MessageManager messageManager;
    private com.welnovia.instanceddungeons.config.DungeonLoader dungeonManager;
    private InstanceManager instanceManager;
    private DungeonStarter dungeonStartManager;
    private com.welnovia.instanceddungeons.party.PartyManager partyManager;
    private LootDistributor rewardService;
    private com.welnovia.instanceddungeons.stage.StageManager stageManager;
    private com.welnovia.instanceddungeons.commands.DungeonEventCommands eventCommandManager;
    private EditorParticles editorParticleTask;
    private com.welnovia.instanceddungeons.memory.MemoryAnalyzer ramAnalysisService;

    /**
     * Set by checkDependencies and read by the is...Enabled getters. MythicMobs, ItemsAdder,
     * Oraxen and Nexo count as present as soon as the plugin is loaded, while Multiverse-Core and
     * Vault must also report enabled. Multiverse-Core can also be flagged later by the timed
     * check.
     */
    private boolean mythicMobsEnabled = false;
    private boolean itemsAdderEnabled = false;
    private boolean oraxenEnabled = false;
    private boolean nexoEnabled = false;
    private boolean multiverseCoreEnabled = false;
    private boolean vaultEnabled = false;
    /**
     * Provider taken from the services manager. It stays null when Vault is missing or disabled,
     * when no Economy service is registered, or when the lookup throws.
     */
    private Economy economy = null;
    private boolean updateCheckerEnabled = true;
    /**
     * Written from the asynchronous update task. They stay false and null unless a compatible
     * release strictly newer than the running version is found.
     */
    private boolean updateAvailable = false;
    private String latestVersion = null;
    /**
     * Names of the per-dungeon open and join permissions this plugin registered itself, kept so
     * refreshDynamicDungeonPermissions can remove exactly those before registering the current
     * set.
     */
    private final Set<String> dynamicDungeonPermissions = new HashSet<>();
    private static final String MODRINTH_PROJECT_URL = "https://modrinth.com/plugin/instanced-dungeon";
    private static final String MODRINTH_API_VERSIONS_URL = "https://api.modrinth.com/v2/project/instanced-dungeon/version";
    /**
     * Global nodes; access needs one of these plus the per-dungeon node formed by appending a dot
     * and the lowercased dungeon name.
     */
    private static final String GLOBAL_OPEN_PERMISSION = "instanceddungeons.open";
    private static final String GLOBAL_JOIN_PERMISSION = "instanceddungeons.join";

    // Multiverse-Core requirement for this plugin
    private static final String MIN_MULTIVERSE_VERSION = "5.5.2";
    /**
     * Identical to the minimum, so a newer Multiverse-Core passes the minimum check but still
     * triggers the non-recommended warning unless that warning is turned off in config.
     */
    private static final String RECOMMENDED_MULTIVERSE_VERSION = "5.5.2";
    /**
     * The timer's first run has no delay, so attempt 6 comes five intervals later: 5 × 200 = 1000
     * ticks, about 50 seconds at 20 ticks per second.
     */
    private static final int MULTIVERSE_MAX_ATTEMPTS = 6; // ~60s at 10s interval
    private static final long MULTIVERSE_CHECK_INTERVAL_TICKS = 200L; // 10 seconds
    /**
     * Incremented once per timer run and never reset, so it counts attempts within one enable
     * only.
     */
    private int multiverseCheckAttempts = 0;

    /**
     * Kept so onDisable can shut metrics down; null when initialization threw.
     */
    private Metrics metrics;

    @Override
    public void onEnable() {
        // Set before anything else so objects built later that call getInstance already get this
        // plugin.
        instance = this;
        getLogger().info("Enabling InstancedDungeons v" + getDescription().getVersion() + "...");

        // Check for optional dependencies (non-critical) before the dungeons load and validate
        checkDependencies();

        // Initialize managers in correct order; a failure there disables the plug-in
        initializeManagers();
        // initializeManagers disables the plugin when a manager throws. Returning here stops the
        // command, listeners and tasks from being wired to managers that may still be null.
        if (!isEnabled()) {
            return;
        }
        // Runs after the managers because the report prints through debug(), which stays silent
        // while configManager is null.
        logStartupCompatibilityReport();

        // Register commands and listeners
        registerCommands();
        registerListeners();

        // Start background tasks
        startParticleTasks();
        initializeMetrics();

        initializeUpdateChecker();

        // Schedule check for Multiverse-Core
        scheduleMultiverseCheck();

        getLogger().info("InstancedDungeons v" + getDescription().getVersion() + " enabled.");
    }

    @Override
    public void onDisable() {
        getLogger().info("Disabling InstancedDungeons...");

        // Each shutdown step is null-guarded because onDisable also runs when initializeManagers
        // failed partway, which leaves the later managers unset.
        if (metrics != null) {
            metrics.shutdown();
            metrics = null;
        }
        
        if (stageManager != null) {
            try {
                // The finally block makes close run even when flushAll throws.
                stageManager.flushAll();
            } finally {
                stageManager.close();
            }
        }
        
        if (dungeonStartManager != null) {
            // Pending dungeon starts are cancelled first, then instances shut down, then parties
            // are disbanded, then the memory analyzer is stopped.
            dungeonStartManager.cancelAll();
        }

        // Shutdown instances
        if (instanceManager != null) {
            instanceManager.shutdown();
        }

        // Disband all parties
        if (partyManager != null) {
            partyManager.disbandAll();
        }
        
        // Stop RAM analyzer
        if (ramAnalysisService != null) {
            ramAnalysisService.stop();
        }

        getLogger().info("InstancedDungeons disabled.");
    }

    /**
     * Check for optional dependencies (MythicMobs, ItemsAdder, Multiverse-Core,
     * etc.)
     * 
     * @return Always true
     */
    private boolean checkDependencies() {
        // Must run before registerListeners, which reads mythicMobsEnabled to decide on the boss
        // death listener.
        PluginManager pm = getServer().getPluginManager();

        // Check for Multiverse-Core (required for instance worlds)
        Plugin mvCore = pm.getPlugin("Multiverse-Core");
        // When Multiverse-Core is absent here, only a warning is logged. The plugin is not
        // disabled at this point; scheduleMultiverseCheck decides that later.
        if (mvCore != null && mvCore.isEnabled()) {
            multiverseCoreEnabled = true;
            checkMultiverseVersion(mvCore);
        } else {
            getLogger().warning("Multiverse-Core not detected at startup. The plugin will keep trying to detect it for a short time so admins can join.");
        }

        // Check for MythicMobs (optional - for boss/mob mechanics)
        Plugin mythicPlugin = pm.getPlugin("MythicMobs");
        if (mythicPlugin != null) {
            mythicMobsEnabled = true;
            getLogger().info("MythicMobs detected and hooked!");
        }

        // Check for ItemsAdder (optional - for custom items)
        Plugin itemsAdderPlugin = pm.getPlugin("ItemsAdder");
        if (itemsAdderPlugin != null) {
            itemsAdderEnabled = true;
            getLogger().info("ItemsAdder detected and hooked!");
        }

        // Check for Oraxen (optional - for custom items)
        Plugin oraxenPlugin = pm.getPlugin("Oraxen");
        if (oraxenPlugin != null) {
            oraxenEnabled = true;
            getLogger().info("Oraxen detected and hooked!");
        }

        // Check for Nexo (optional - for custom items)
        Plugin nexoPlugin = pm.getPlugin("Nexo");
        if (nexoPlugin != null) {
            nexoEnabled = true;
            getLogger().info("Nexo detected and hooked!");
        }

        // Check for Vault (optional - for monetary cost support)
        Plugin vaultPlugin = pm.getPlugin("Vault");
        if (vaultPlugin != null && vaultPlugin.isEnabled()) {
            try {
                // The Economy comes from whichever plugin registered that service, not from Vault
                // itself. A missing registration or any exception simply leaves economy null.
                org.bukkit.plugin.RegisteredServiceProvider<net.milkbowl.vault.economy.Economy> rsp = 
                    getServer().getServicesManager().getRegistration(net.milkbowl.vault.economy.Economy.class);
                if (rsp != null) {
                    economy = rsp.getProvider();
                }
            } catch (Exception ignored) {
            }
            // vaultEnabled becomes true only when a provider was actually obtained, not merely
            // because Vault is loaded.
            if (economy != null) {
                vaultEnabled = true;
                getLogger().info("Vault detected and economy hooked!");
            }
        }

        return true;
    }

    /**
     * Initialize all managers in correct dependency order
     */
    private void initializeManagers() {
        // Config and messages are built first. Party, reward, stage, event-command and memory
        // managers are constructed before loadAllConfigs runs. Only after that are the instance
        // manager and starter built, dungeons reloaded, and saved instances restored. Any
        // exception is logged and the plugin disables itself, which also runs onDisable.
        try {
            // 1. Config & Messages
            configManager = new ConfigManager(this);
            messageManager = new MessageManager(this);

            // 2. Dungeon loader
            dungeonManager = new com.welnovia.instanceddungeons.config.DungeonLoader(this);

            // 3. Managers
            partyManager = new com.welnovia.instanceddungeons.party.PartyManager(this);
            rewardService = new LootDistributor(this);
            stageManager = new com.welnovia.instanceddungeons.stage.StageManager(this);
            eventCommandManager = new com.welnovia.instanceddungeons.commands.DungeonEventCommands(this);
            ramAnalysisService = new com.welnovia.instanceddungeons.memory.MemoryAnalyzer(this);

            // Load config values into managers
            configManager.loadAllConfigs();

            // 4. Instance manager
            instanceManager = new InstanceManager(this);

            // 5. Dungeon start manager
            dungeonStartManager = new DungeonStarter(this);

            // Now reload dungeons
            dungeonManager.reloadAll();

            // Initialize instance manager
            instanceManager.initialize();
            instanceManager.restoreInstances();
            // Placed after everything else in this try, so it runs only when all earlier steps
            // succeeded.
            ramAnalysisService.startIfEnabled();

        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "Error initializing managers!", e);
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    /**
     * Register all commands
     */
    private void registerCommands() {
        var dungeonCommand = new com.welnovia.instanceddungeons.command.DungeonCommand(this);
        // The command named "dungeon" is looked up from the plugin descriptor; one object serves
        // as both executor and tab completer.
        getCommand("dungeon").setExecutor(dungeonCommand);
        getCommand("dungeon").setTabCompleter(dungeonCommand);
    }

    /**
     * Register all event listeners
     */
    private void registerListeners() {
        PluginManager pm = getServer().getPluginManager();

        // Player lifecycle
        pm.registerEvents(new PlayerJoinListener(this), this);
        pm.registerEvents(new PlayerQuitListener(this), this);
        pm.registerEvents(new PlayerDeathListener(this), this);

        // World protection
        pm.registerEvents(new BlockInteractionListener(this), this);

        // Item/Command restrictions
        pm.registerEvents(new ItemUseListener(this), this);
        pm.registerEvents(new CommandRestrictionListener(this), this);

        // Trigger zones
        pm.registerEvents(new com.welnovia.instanceddungeons.listeners.TriggerZoneListener(this), this);

        // Combat tracking
        pm.registerEvents(new com.welnovia.instanceddungeons.listeners.CombatListener(this), this);

        // TNT block damage control
        pm.registerEvents(new TntListener(this), this);

        // ArmorStand protection
        pm.registerEvents(new ArmorStandListener(this), this);

        // Block protection (separate from general interaction)
        pm.registerEvents(new BlockProtectionListener(this), this);

        // Loot Chest logic
        pm.registerEvents(new LootTriggerListener(this), this);

        pm.registerEvents(new RewardEditorListener(this), this);
        pm.registerEvents(new CostChestListener(this), this);
        
        // Loot Chest Editor Listener
        pm.registerEvents(new LootChestListener(this), this);

        // MythicMobs boss death listener
        if (mythicMobsEnabled) {
            // Registered only when checkDependencies found MythicMobs earlier in onEnable;
            // otherwise no boss death handling is hooked.
            pm.registerEvents(new com.welnovia.instanceddungeons.listeners.BossDeathListener(this), this);
        }
    }

    /**
     * Start background particle display tasks
     */
    private void startParticleTasks() {
        // Editor particles
        editorParticleTask = new EditorParticles(this);
        // Period of 10 ticks, about twice a second at 20 ticks per second. It is stored in a field
        // so invalidateEditorVisuals can call clearDungeon on it.
        editorParticleTask.runTaskTimer(this, 0L, 10L);

        // Exit message reminder task (runs every 20 ticks = 1 second)
        var exitReminderTask = new com.welnovia.instanceddungeons.listeners.ExitReminderTask(this);
        // Not stored anywhere, so it keeps running until the scheduler cancels this plugin's tasks
        // on disable.
        exitReminderTask.runTaskTimer(this, 0L, 20L);
    }

    private void initializeMetrics() {
        int pluginId = 29541;
        // Catching Throwable means even an Error thrown by the metrics library leaves enabling to
        // continue without metrics.
        try {
            this.metrics = new Metrics(this, pluginId);
            debug("bStats metrics initialized (pluginId=" + pluginId + ").");
        } catch (Throwable t) {
            // Prevent any startup failure if metrics fails for any runtime reason.
            this.metrics = null;
            getLogger().log(Level.WARNING, "Could not initialize bStats metrics; the plugin will continue without metrics.", t);
        }
    }

    private void initializeUpdateChecker() {
        // Read once at enable, defaulting to true when the key is missing; the getter reports this
        // value.
        updateCheckerEnabled = getConfig().getBoolean("update-checker.enabled", true);
        if (!updateCheckerEnabled) {
            debug("Update checker is disabled in config.");
            return;
        }

        debug("Starting update checker for InstancedDungeons.");

        // The HTTP request runs off the main server thread so startup never waits on the network.
        // Results are written back into updateAvailable and latestVersion.
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            try {
                HttpClient client = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(5))
                    .build();
                HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(MODRINTH_API_VERSIONS_URL))
                    .header("User-Agent", "InstancedDungeons/" + getDescription().getVersion())
                    .timeout(Duration.ofSeconds(10))
                    .GET()
                    .build();
                // Blocks this asynchronous thread until a reply arrives or a timeout hits: 5
                // seconds to connect, 10 seconds for the whole request. Timeouts land in the catch
                // below.
                HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

                if (response.statusCode() != 200) {
                    getLogger().warning("Update check failed: Modrinth API returned status " + response.statusCode());
                    return;
                }

                String serverVersion = getCurrentServerVersion();
                List<ModrinthVersion> versions = parseModrinthVersions(response.body());
                // Takes the first release in the order the response lists them whose game versions
                // match the server version, the plugin API version, or either one's major.minor
                // prefix.
                ModrinthVersion latest = versions.stream()
                    .filter(version -> version.isCompatible(serverVersion, getDescription().getAPIVersion()))
                    .findFirst()
                    .orElse(null);

                if (latest == null) {
                    debug("Update check found no Modrinth release compatible with this server version (" + serverVersion + ").");
                    return;
                }

                String latestReleaseVersion = latest.version();
                String currentVersion = getDescription().getVersion();
                // Admins are told only when the release is strictly newer; an equal or older
                // release leads to a debug line only.
                if (isNewerVersion(latestReleaseVersion, currentVersion)) {
                    updateAvailable = true;
                    latestVersion = latestReleaseVersion;
                    String msg = "A new version of InstancedDungeons is available: " + latestReleaseVersion
                        + " (current: " + currentVersion + "). Download: " + MODRINTH_PROJECT_URL;
                    getLogger().warning(msg);
                    notifyAdmins(msg);
                } else {
                    debug("You are running the latest version of InstancedDungeons (" + currentVersion + ").");
                }
            } catch (Exception e) {
                getLogger().log(Level.WARNING, "Update check failed due to an exception.", e);
            }
        });
    }

    /**
     * Compares dot-separated numeric parts left to right, padding the shorter string with zeros.
     * For example, "1.10" vs "1.9" gives true because 10 > 9. "1.2" vs "1.2.0" gives false because
     * the padded 0 equals 0.
     */
    private boolean isNewerVersion(String latest, String current) {
        try {
            String[] latestParts = latest.split("\\.");
            String[] currentParts = current.split("\\.");
            int length = Math.max(latestParts.length, currentParts.length);

            for (int i = 0; i < length; i++) {
                int latestPart = i < latestParts.length ? Integer.parseInt(latestParts[i]) : 0;
                int currentPart = i < currentParts.length ? Integer.parseInt(currentParts[i]) : 0;
                if (latestPart > currentPart) {
                    return true;
                }
                if (latestPart < currentPart) {
                    return false;
                }
            }
            return false;
        } catch (NumberFormatException e) {
            // When any part is not a plain integer, such as "1.2-beta", any case-insensitive
            // difference counts as newer.
            return !latest.equalsIgnoreCase(current);
        }
    }

    /**
     * Prefers the descriptor's api-version, trimmed, and falls back to the running game version
     * when that is blank or absent.
     */
    private String getCurrentServerVersion() {
        String apiVersion = getDescription().getAPIVersion();
        if (apiVersion != null && !apiVersion.isBlank()) {
            return apiVersion.trim();
        }

        try {
            return Bukkit.getMinecraftVersion();
        } catch (Exception ignored) {
            // Fallback keeps the text before the first hyphen, so "1.21.4-R0.1-SNAPSHOT" becomes
            // "1.21.4".
            return Bukkit.getBukkitVersion().split("-")[0];
        }
    }

    /**
     * Scans the JSON without a parser: it splits the text into top-level objects, then uses
     * regular expressions to pull version_number and the game_versions strings from each one.
     * Blank input yields an empty list.
     */
    private List<ModrinthVersion> parseModrinthVersions(String json) {
        List<ModrinthVersion> versions = new ArrayList<>();
        if (json == null || json.isBlank()) {
            return versions;
        }

        // Objects with no version_number are skipped. When an object has several version_number
        // matches, the first one wins.
        for (String entry : splitTopLevelObjects(json)) {
            Matcher versionMatcher = Pattern.compile("\"version_number\"\\s*:\\s*\"([^\"]+)\"").matcher(entry);
            if (!versionMatcher.find()) {
                continue;
            }

            String versionNumber = versionMatcher.group(1);
            Set<String> gameVersions = new HashSet<>();
            // The lazy match stops at the first closing bracket, and DOTALL lets the array span
            // lines. Each quoted string inside becomes one game version; a missing array leaves
            // the set empty.
            Matcher gameVersionsMatcher = Pattern.compile("\"game_versions\"\\s*:\\s*\\[(.*?)]", Pattern.DOTALL).matcher(entry);
            if (gameVersionsMatcher.find()) {
                Matcher gameVersionMatcher = Pattern.compile("\"([^\"]+)\"").matcher(gameVersionsMatcher.group(1));
                while (gameVersionMatcher.find()) {
                    gameVersions.add(gameVersionMatcher.group(1));
                }
            }

            versions.add(new ModrinthVersion(versionNumber, gameVersions));
        }

        return versions;
    }

    /**
     * Tracks brace depth while ignoring braces inside strings. Square brackets are not counted, so
     * the elements of an array are returned as top-level objects. For example, [{"a":{}},{}]
     * yields {"a":{}} and {}.
     */
    private List<String> splitTopLevelObjects(String json) {
        List<String> objects = new ArrayList<>();
        int depth = 0;
        int start = -1;
        boolean inString = false;
        boolean escaped = false;

        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            // The character after a backslash is skipped, so an escaped quote never toggles
            // inString.
            if (escaped) {
                escaped = false;
                continue;
            }
            if (c == '\\') {
                escaped = true;
                continue;
            }
            if (c == '"') {
                inString = !inString;
                continue;
            }
            if (inString) {
                continue;
            }
            if (c == '{') {
                // Only a brace opened at depth 0 starts a new object; nested braces just deepen
                // the count.
                if (depth == 0) {
                    start = i;
                }
                depth++;
            } else if (c == '}') {
                depth--;
                // The substring includes both braces; start is reset so stray closing braces
                // cannot emit text.
                if (depth == 0 && start >= 0) {
                    objects.add(json.substring(start, i + 1));
                    start = -1;
                }
            }
        }

        return objects;
    }

    /**
     * One Modrinth release: its version number and the game versions it lists.
     */
    private record ModrinthVersion(String version, Set<String> gameVersions) {

        private boolean isCompatible(String serverVersion, String apiVersion) {
            // A release that lists no game versions is never treated as compatible.
            if (gameVersions == null || gameVersions.isEmpty()) {
                return false;
            }

            Set<String> candidates = new HashSet<>();
            if (serverVersion != null && !serverVersion.isBlank()) {
                addNormalizedVersion(candidates, serverVersion);
            }
            if (apiVersion != null && !apiVersion.isBlank()) {
                addNormalizedVersion(candidates, apiVersion);
            }

            // Matching is exact apart from letter case. A release listing "1.21" matches a server
            // at "1.21.4" only through the major.minor candidate.
            for (String gameVersion : gameVersions) {
                for (String candidate : candidates) {
                    if (gameVersion.equalsIgnoreCase(candidate)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Adds the trimmed version and, when it starts with major.minor digits, that prefix too:
         * "1.21.4" adds "1.21.4" and "1.21".
         */
        private void addNormalizedVersion(Set<String> candidates, String version) {
            String trimmed = version.trim();
            candidates.add(trimmed);

            Matcher matcher = Pattern.compile("^(\\d+\\.\\d+)").matcher(trimmed);
            if (matcher.find()) {
                candidates.add(matcher.group(1));
            }
        }
    }

    /**
     * Schedule checks for Multiverse-Core.
     * If Multiverse-Core is not present after several checks, the plugin will disable itself,
     * giving admins a window to join and install required plugins.
     */
    private void scheduleMultiverseCheck() {
        // First run has no delay, so a Multiverse-Core that is already enabled is found and
        // checked immediately.
        Bukkit.getScheduler().runTaskTimer(this, (task) -> {
            multiverseCheckAttempts++;
            Plugin mv = getServer().getPluginManager().getPlugin("Multiverse-Core");
            // On success the flag is set, the version is checked and the timer cancels itself;
            // this path never disables the plugin.
            if (mv != null && mv.isEnabled()) {
                multiverseCoreEnabled = true;
                checkMultiverseVersion(mv);
                task.cancel();
                return;
            }

            // Once the attempt count reaches the maximum without an enabled Multiverse-Core,
            // online admins are told and the plugin disables itself.
            if (multiverseCheckAttempts >= MULTIVERSE_MAX_ATTEMPTS) {
                getLogger().severe(
                        "Multiverse-Core 5.5.2 is required for InstancedDungeons to run. Please install the required version and restart the server. Disabling plugin.");
                notifyAdmins(
                        "InstancedDungeons requires Multiverse-Core 5.5.2 to run on this server. Please install the required version; the plugin is now disabling itself.");
                getServer().getPluginManager().disablePlugin(this);
                task.cancel();
                return;
            }
            debug("Multiverse-Core not detected yet (attempt " + multiverseCheckAttempts + "/" + MULTIVERSE_MAX_ATTEMPTS
                    + "). Waiting before disabling the plugin.");
        }, 0L, MULTIVERSE_CHECK_INTERVAL_TICKS);
    }

    /**
     * Evaluate the Multiverse-Core version and warn if it does not meet requirements.
     * Logs a notice both to console and to online players with the instanceddungeons.admin permission.
     */
    private void checkMultiverseVersion(Plugin mvCore) {
        // compareVersions("5.5.1", "5.5.2") is negative, so 5.5.1 gets the severe message and the
        // recommended-version check is skipped.
        String version = mvCore.getDescription().getVersion();
        int cmp = compareVersions(version, MIN_MULTIVERSE_VERSION);
        if (cmp < 0) {
            String msg = "Detected an unsupported Multiverse-Core version." +
                    " Minimum required: " + MIN_MULTIVERSE_VERSION + ", found: " + version +
                    ". InstancedDungeons may not work correctly with this version.";
            getLogger().severe(msg);
            notifyAdmins(msg);
            return;
        }

        // A plain case-insensitive string match, so "5.5.2-SNAPSHOT" passes the minimum yet still
        // counts as non-recommended.
        if (!RECOMMENDED_MULTIVERSE_VERSION.equalsIgnoreCase(version)) {
            if (getConfig().getBoolean("multiverse.warn-on-non-recommended-version", true)) {
                String msg = "Detected a different Multiverse-Core version than recommended." +
                        " Expected: " + RECOMMENDED_MULTIVERSE_VERSION + ", found: " + version +
                        ". InstancedDungeons may not work correctly with this version.";
                getLogger().warning(msg);
                notifyAdmins(msg);
            }
        } else {
            getLogger().info("Multiverse-Core " + version + " detected and hooked (recommended version for Paper 1.21.x).");
        }
    }

    private void logStartupCompatibilityReport() {
        // For example, "1.21.4-R0.1-SNAPSHOT" reduces to "1.21", which matches the target and
        // gives OK.
        String serverVersion = getServer().getBukkitVersion();
        String targetMinor = "1.21"; // InstancedDungeons target line
        String serverMinor = extractMajorMinorVersion(serverVersion);
        String paperCheck = targetMinor.equals(serverMinor) ? "OK" : "WARN";

        Plugin mvCore = getServer().getPluginManager().getPlugin("Multiverse-Core");
        String mvVersion = (mvCore != null && mvCore.isEnabled())
            ? mvCore.getDescription().getVersion()
            : "not detected";
        String mvCheck;
        // An undetected Multiverse-Core is reported as PENDING, which does not trigger the warning
        // below; only WARN does.
        if ("not detected".equals(mvVersion)) {
            mvCheck = "PENDING";
        } else {
            mvCheck = compareVersions(mvVersion, MIN_MULTIVERSE_VERSION) >= 0 ? "OK" : "WARN";
        }

        debug("[Compat] Paper target: " + targetMinor + ".x | Server: " + serverVersion + " [" + paperCheck + "]");
        debug("[Compat] Multiverse-Core: " + mvVersion + " | Required: >= " + MIN_MULTIVERSE_VERSION + " [" + mvCheck + "]");

        // Both report lines go through debug(); only this summary warning shows without debug
        // mode.
        if (!"OK".equals(paperCheck) || "WARN".equals(mvCheck)) {
            getLogger().warning("[Compat] Environment is outside recommended bounds.");
        }
    }

    private String extractMajorMinorVersion(String bukkitVersion) {
        if (bukkitVersion == null || bukkitVersion.isBlank()) {
            return "";
        }
        // Drops everything from the first hyphen, then keeps the first two dot parts. A version
        // with fewer than two parts is returned unchanged.
        String version = bukkitVersion.split("-")[0].trim();
        String[] split = version.split("\\.");
        if (split.length >= 2) {
            return split[0] + "." + split[1];
        }
        return version;
    }

    /**
     * Compare two version strings in a simple numeric-aware way.
     * Returns <0 if a<b, 0 if equal, >0 if a>b.
     */
    private int compareVersions(String a, String b) {
        try {
            // Splitting on runs of non-digits ignores suffixes and separators. "5.5.2-SNAPSHOT"
            // becomes 5, 5, 2. A leading non-digit gives an empty first part, which counts as 0.
            String[] as = a.split("[^0-9]+");
            String[] bs = b.split("[^0-9]+");
            int n = Math.max(as.length, bs.length);
            for (int i = 0; i < n; i++) {
                int ai = i < as.length && !as[i].isEmpty() ? Integer.parseInt(as[i]) : 0;
                int bi = i < bs.length && !bs[i].isEmpty() ? Integer.parseInt(bs[i]) : 0;
                // Missing parts count as 0, so "5.5" equals "5.5.0".
                if (ai != bi) return Integer.compare(ai, bi);
            }
            return 0;
        } catch (Exception e) {
            // Reached when a part overflows int; it falls back to a case-insensitive text
            // comparison.
            return a.compareToIgnoreCase(b);
        }
    }

    /**
     * Exposed helper for other classes to notify server admins using the same
     * logic used by internal warnings.
     */
    public void notifyAdminsHardcoded(String msg) {
        // Uses the same config prefix and admin permission filter as the internal warnings. Only
        // online players receive it; the console does not.
        notifyAdmins(msg);
    }

    public void sendProUpgradeMessage(CommandSender receiver, String message) {
        if (receiver == null) {
            return;
        }

        // Ampersand codes are translated and then stripped, so the text always renders plain
        // yellow. A null message sends only the button.
        String plain = org.bukkit.ChatColor.stripColor(org.bukkit.ChatColor.translateAlternateColorCodes('&',
            message == null ? "" : message));
        // Clicking the button makes the client run "/dungeon pro" as the player.
        TextComponent component = Component.text(plain, NamedTextColor.YELLOW)
            .append(Component.space())
            .append(Component.text("[GET PRO]", NamedTextColor.AQUA, TextDecoration.BOLD)
                .clickEvent(ClickEvent.runCommand("/dungeon pro")));
        receiver.sendMessage(component);
    }

    public void notifyAdminsProUpgrade(String message) {
        // The configured prefix is stripped the same way and placed in front of the message.
        String plain = org.bukkit.ChatColor.stripColor(org.bukkit.ChatColor.translateAlternateColorCodes('&',
            getConfig().getString("settings.prefix", "&8[&6Dungeons&8]&r "))) +
            org.bukkit.ChatColor.stripColor(org.bukkit.ChatColor.translateAlternateColorCodes('&',
                message == null ? "" : message));
        TextComponent component = Component.text(plain, NamedTextColor.YELLOW)
            .append(Component.space())
            .append(Component.text("[GET PRO]", NamedTextColor.AQUA, TextDecoration.BOLD)
                .clickEvent(ClickEvent.runCommand("/dungeon pro")));

        // Only online players holding instanceddungeons.admin get the component.
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission("instanceddungeons.admin")) {
                player.sendMessage(component);
            }
        }
    }

    public void sendProUpgradeLink(Player player) {
        if (player == null) {
            return;
        }
        // Two separate chat lines: a plain yellow notice, then a bold button that opens
        // PRO_UPGRADE_URL in the client.
        player.sendMessage(Component.text("Use code 436583-UPGRADE for 15% off InstancedDungeons Pro.", NamedTextColor.YELLOW));
        player.sendMessage(Component.text("[OPEN OFFICIAL PRO PAGE]", NamedTextColor.AQUA, TextDecoration.BOLD)
            .clickEvent(ClickEvent.openUrl(PRO_UPGRADE_URL)));
    }

    private void notifyAdmins(String msg) {
        String prefix = getConfig().getString("settings.prefix", "&8[&6Dungeons&8]&r ");
        // Unlike the upgrade messages, this keeps legacy colour codes, translating & codes in both
        // the prefix and the message.
        String formatted = org.bukkit.ChatColor.translateAlternateColorCodes('&', prefix + msg);
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.hasPermission("instanceddungeons.admin")) {
                online.sendMessage(formatted);
            }
        }
    }

    // ==================== Static Accessor ====================

    public static InstancedDungeonsPlugin getInstance() {
        // Returns null before onEnable has run.
        return instance;
    }

    // ==================== Manager Getters ====================

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }

    public com.welnovia.instanceddungeons.config.DungeonLoader getDungeonManager() {
        return dungeonManager;
    }

    public InstanceManager getInstanceManager() {
        return instanceManager;
    }

    public DungeonStarter getDungeonStartManager() {
        return dungeonStartManager;
    }

    public com.welnovia.instanceddungeons.party.PartyManager getPartyManager() {
        return partyManager;
    }

    public LootDistributor getRewardService() {
        return rewardService;
    }

    public com.welnovia.instanceddungeons.stage.StageManager getStageManager() {
        return stageManager;
    }

    public com.welnovia.instanceddungeons.memory.MemoryAnalyzer getRamAnalysisService() {
        return ramAnalysisService;
    }

    public com.welnovia.instanceddungeons.commands.DungeonEventCommands getEventCommandManager() {
        return eventCommandManager;
    }

    public void invalidateEditorVisuals(String dungeonName) {
        // Null until startParticleTasks runs, so early calls do nothing.
        if (editorParticleTask != null) {
            editorParticleTask.clearDungeon(dungeonName);
        }
    }

    public void publishEditorUpdate(String dungeonName, Player actor, String thing) {
        // Visuals are cleared even when the broadcast is skipped because the actor, name or thing
        // is null.
        invalidateEditorVisuals(dungeonName);
        if (actor == null || dungeonName == null || thing == null) {
            return;
        }
        // Sends the message key with %player% and %thing% placeholders and the actor's UUID. The
        // null check on thing matters because Map.of rejects null values.
        dungeonManager.broadcastToAdmins(dungeonName, actor.getUniqueId(), "editor-shared-update",
                java.util.Map.of("%player%", actor.getName(), "%thing%", thing));
    }

    // ==================== Dependency Status ====================

    public boolean isMythicMobsEnabled() {
        return mythicMobsEnabled;
    }

    public boolean isItemsAdderEnabled() {
        return itemsAdderEnabled;
    }

    public boolean isOraxenEnabled() {
        return oraxenEnabled;
    }

    public boolean isNexoEnabled() {
        return nexoEnabled;
    }

    public boolean isMultiverseCoreEnabled() {
        return multiverseCoreEnabled;
    }

    public boolean isVaultEnabled() {
        // Both conditions are required, so a set flag with a missing provider still reads as
        // disabled.
        return vaultEnabled && economy != null;
    }

    public Economy getEconomy() {
        return economy;
    }

    // ==================== Utility ====================

    public boolean isDebugMode() {
        // False until configManager exists, which keeps debug() silent during early startup.
        return configManager != null && configManager.isDebugEnabled();
    }

    public void debug(String message) {
        if (isDebugMode()) {
            getLogger().info("[Debug] " + message);
        }
    }

    public boolean canOpenDungeon(Player player, String dungeonName) {
        // For a dungeon named "Crypt", the player needs instanceddungeons.open and
        // instanceddungeons.open.crypt.
        return hasDungeonAccess(player, GLOBAL_OPEN_PERMISSION, getDungeonOpenPermission(dungeonName));
    }

    public boolean canJoinDungeon(Player player, String dungeonName) {
        return hasDungeonAccess(player, GLOBAL_JOIN_PERMISSION, getDungeonJoinPermission(dungeonName));
    }

    public String getDungeonOpenPermission(String dungeonName) {
        return GLOBAL_OPEN_PERMISSION + "." + normalizeDungeonPermissionSuffix(dungeonName);
    }

    public String getDungeonJoinPermission(String dungeonName) {
        return GLOBAL_JOIN_PERMISSION + "." + normalizeDungeonPermissionSuffix(dungeonName);
    }

    public void refreshDynamicDungeonPermissions(Collection<com.welnovia.instanceddungeons.config.DungeonConfig> dungeons) {
        PluginManager pluginManager = getServer().getPluginManager();
        // Removes every node registered on the previous call before the set is cleared and
        // rebuilt, so dungeons that no longer exist lose their nodes.
        for (String permissionName : new HashSet<>(dynamicDungeonPermissions)) {
            pluginManager.removePermission(permissionName);
        }
        dynamicDungeonPermissions.clear();

        for (com.welnovia.instanceddungeons.config.DungeonConfig dungeon : dungeons) {
            // Dungeons with a null or blank name get no nodes.
            if (dungeon == null || dungeon.getName() == null || dungeon.getName().isBlank()) {
                continue;
            }
            registerDynamicPermission(pluginManager, getDungeonOpenPermission(dungeon.getName()),
                "Open a party for dungeon template '" + dungeon.getName() + "'");
            registerDynamicPermission(pluginManager, getDungeonJoinPermission(dungeon.getName()),
                "Join a party for dungeon template '" + dungeon.getName() + "'");
        }

        // Recalculates each online player so additions and removals take effect without a rejoin.
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.recalculatePermissions();
        }
    }

    private boolean hasDungeonAccess(Player player, String globalPermission, String templatePermission) {
        // Both nodes must be held; the global node alone is not enough.
        return player.hasPermission(globalPermission) && player.hasPermission(templatePermission);
    }

    private void registerDynamicPermission(PluginManager pluginManager, String name, String description) {
        // A node that already exists, whether from the descriptor or an earlier refresh, is
        // updated in place rather than added twice.
        Permission permission = pluginManager.getPermission(name);
        if (permission == null) {
            // A TRUE default means every player holds the node unless it is explicitly negated, so
            // by default access depends on the global node.
            permission = new Permission(name, description, PermissionDefault.TRUE);
            pluginManager.addPermission(permission);
        } else {
            permission.setDescription(description);
            permission.setDefault(PermissionDefault.TRUE);
            pluginManager.recalculatePermissionDefaults(permission);
        }
        permission.recalculatePermissibles();
        // Recording the name lets the next refresh remove it, including nodes this plugin did not
        // create but updated here.
        dynamicDungeonPermissions.add(name);
    }

    private String normalizeDungeonPermissionSuffix(String dungeonName) {
        // Locale.ROOT keeps lowercasing independent of the server locale, so node names stay
        // stable; for example, "I" always becomes "i".
        return dungeonName.toLowerCase(java.util.Locale.ROOT);
    }

    public boolean isUpdateCheckerEnabled() {
        return updateCheckerEnabled;
    }

    public boolean isUpdateAvailable() {
        // Stays false until the asynchronous check completes and finds a newer release.
        return updateAvailable;
    }

    public String getLatestVersion() {
        return latestVersion;
    }
}
