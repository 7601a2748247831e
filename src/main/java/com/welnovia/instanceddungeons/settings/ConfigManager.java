package com.welnovia.instanceddungeons.settings;

import com.welnovia.instanceddungeons.InstancedDungeonsPlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Manages the configuration files for the plugin
 */
public class ConfigManager {

    public static final int FREE_MAX_ACTIVE_GLOBAL_INSTANCES = 16;

    private final InstancedDungeonsPlugin plugin;
    private FileConfiguration config;

    public ConfigManager(InstancedDungeonsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Loads all configuration files
     */
    public void loadAllConfigs() {
        // Bukkit writes the bundled default only when no config file exists. Loading it first
        // means the reload below always reads a file on disk.
        plugin.saveDefaultConfig();
        // Reloading before getConfig picks up edits made to the file since the last load.
        plugin.reloadConfig();
        config = plugin.getConfig();
        // Runs after config is assigned, since the check reads through requireConfig.
        warnIfFreeGlobalLimitIsCapped();
        trackPluginVersion();
    }

    /**
     * Gets the party timeout in seconds
     *
     * @return Timeout in seconds
     */
    public int getPartyTimeout() {
        return requireConfig().getInt("party.timeout-seconds", 300);
    }

    /**
     * Checks if debug mode is enabled
     *
     * @return True if enabled
     */
    public boolean isDebugEnabled() {
        return requireConfig().getBoolean("debug", false);
    }

    /**
     * Gets the exit confirmation timeout (in seconds)
     *
     * @return Timeout in seconds
     */
    public int getExitConfirmTimeout() {
        return requireConfig().getInt("exit-confirm-timeout", 30);
    }

    /**
     * Gets the global active instance cap shared across all dungeons.
     * An unlimited (0) configured value is clamped to the Free-tier cap.
     *
     * @return max active global instances
     */
    public int getMaxActiveGlobalInstances() {
        // Configured 0 gives 16, 10 gives 10, 40 gives 16. The result is never above
        // FREE_MAX_ACTIVE_GLOBAL_INSTANCES.
        int configured = getConfiguredMaxActiveGlobalInstances();
        if (configured == 0) {
            return FREE_MAX_ACTIVE_GLOBAL_INSTANCES;
        }
        return Math.min(configured, FREE_MAX_ACTIVE_GLOBAL_INSTANCES);
    }

    /**
     * Returns the raw configured global-instance cap before free-tier clamping.
     *
     * @return configured max active global instances (0 = unlimited)
     */
    public int getConfiguredMaxActiveGlobalInstances() {
        // Negative values count as 0, so -5 is treated as unlimited and then clamped to 16.
        return Math.max(0, requireConfig().getInt("instances.max-active-global", 0));
    }

    /**
     * Returns whether the configured global cap exceeds the Free-tier cap.
     */
    public boolean isGlobalInstanceLimitCappedByFreeTier() {
        int configured = getConfiguredMaxActiveGlobalInstances();
        // Only a value above the cap returns true. 0 and negatives return false.
        return configured > FREE_MAX_ACTIVE_GLOBAL_INSTANCES;
    }

    /**
     * Returns true when proactive auto-cleaning is enabled.
     */
    public boolean isAutoCleanupEnabled() {
        return requireConfig().getBoolean("auto-cleanup.enabled", true);
    }

    /**
     * Maximum allowed age for an active instance before it is cleared.
     *
     * @return max active age in hours
     */
    public int getAutoCleanupMaxAgeHours() {
        return requireConfig().getInt("auto-cleanup.max-age-hours", 3);
    }

    /**
     * Interval for checking stale/orphaned instances.
     *
     * @return check interval in minutes
     */
    public int getAutoCleanupCheckIntervalMinutes() {
        return requireConfig().getInt("auto-cleanup.check-interval-minutes", 10);
    }

    /**
     * Checks if entering editor mode should teleport the player into the
     * dungeon template world.
     */
    public boolean shouldTeleportToTemplateOnEditorOpen() {
        return requireConfig().getBoolean("editor.teleport-to-template-on-edit", false);
    }

    /**
     * Gets the config
     *
     * @return Config
     */
    public FileConfiguration getConfig() {
        return requireConfig();
    }

    /**
     * True once per admin after the plugin version changed: the admin is recorded as told.
     */
    public boolean hasPendingUpdateNotice(UUID adminId) {
        YamlConfiguration data = YamlConfiguration.loadConfiguration(versionFile());
        List<String> notified = new ArrayList<>(data.getStringList("notified-admins"));
        if (data.getString("previous-version") == null || notified.contains(adminId.toString())) {
            return false;
        }
        notified.add(adminId.toString());
        data.set("notified-admins", notified);
        saveVersionData(data);
        return true;
    }

    /**
     * The version the plugin ran before the last version change ("" when it never changed).
     */
    public String getStoredVersion() {
        return YamlConfiguration.loadConfiguration(versionFile()).getString("previous-version", "");
    }

    /**
     * Remembers the running version in plugin-version.yml. When it differs from the stored one,
     * the stored one becomes previous-version and no admin has been told yet. A first start only
     * records the version.
     */
    private void trackPluginVersion() {
        String running = plugin.getDescription().getVersion();
        YamlConfiguration data = YamlConfiguration.loadConfiguration(versionFile());
        String stored = data.getString("version");
        if (running.equals(stored)) {
            return;
        }
        if (stored != null) {
            data.set("previous-version", stored);
            data.set("notified-admins", new ArrayList<String>());
        }
        data.set("version", running);
        saveVersionData(data);
    }

    private File versionFile() {
        return new File(plugin.getDataFolder(), "plugin-version.yml");
    }

    private void saveVersionData(YamlConfiguration data) {
        try {
            data.save(versionFile());
        } catch (Exception e) {
            plugin.getLogger().warning("Could not save plugin-version.yml: " + e.getMessage());
        }
    }

    /**
     * Loads lazily so getters work even before loadAllConfigs runs. This path does not write the
     * default file, so missing keys fall back to each getter's default.
     */
    private FileConfiguration requireConfig() {
        if (config == null) {
            plugin.reloadConfig();
            config = plugin.getConfig();
        }
        return config;
    }

    /**
     * Warns the console and online admins only when the configured value exceeds the cap. It runs
     * on every loadAllConfigs call.
     */
    private void warnIfFreeGlobalLimitIsCapped() {
        if (!isGlobalInstanceLimitCappedByFreeTier()) {
            return;
        }

        String configured = getConfiguredMaxActiveGlobalInstances() == 0
            ? "unlimited"
            : String.valueOf(getConfiguredMaxActiveGlobalInstances());
        String consoleMessage = "Free edition limit: global active instances are capped at "
            + FREE_MAX_ACTIVE_GLOBAL_INSTANCES
            + ". Configured value: " + configured
            + ". Effective value: " + FREE_MAX_ACTIVE_GLOBAL_INSTANCES
            + ". Pro info: https://store.example/resources/pro-edition/";
        plugin.getLogger().warning(consoleMessage);

        plugin.notifyAdminsHardcoded("&6&lFree Limit &8\u00bb &fGlobal instances are capped at &e" + FREE_MAX_ACTIVE_GLOBAL_INSTANCES + "&f.");
        plugin.notifyAdminsHardcoded("&7Configured: &e" + configured + " &8-> &7Using: &a" + FREE_MAX_ACTIVE_GLOBAL_INSTANCES);
        plugin.notifyAdminsProUpgrade("&7Upgrade:");
    }
}
