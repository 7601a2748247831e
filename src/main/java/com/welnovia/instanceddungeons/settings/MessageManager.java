package com.welnovia.instanceddungeons.settings;

import com.welnovia.instanceddungeons.InstancedDungeonsPlugin;

import java.io.File;
import java.util.Locale;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Sends the keyed texts of messages.yml in the data folder (written from the bundled copy when
 * absent). Each %placeholder% of the given map is replaced, then '&' colour codes are translated.
 */
public class MessageManager {

    private static final String FILE_NAME = "messages.yml";

    private final InstancedDungeonsPlugin plugin;
    private YamlConfiguration messages;

    public MessageManager(InstancedDungeonsPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    /**
     * Re-reads messages.yml. Edits made to the file since the last load take effect.
     */
    public void reload() {
        File file = new File(plugin.getDataFolder(), FILE_NAME);
        if (!file.exists()) {
            plugin.saveResource(FILE_NAME, false);
        }
        messages = YamlConfiguration.loadConfiguration(file);
    }

    public void send(CommandSender receiver, String key) {
        send(receiver, key, Map.of());
    }

    /**
     * Sends the message after the settings.prefix of config.yml.
     */
    public void send(CommandSender receiver, String key, Map<String, String> placeholders) {
        String prefix = plugin.getConfig().getString("settings.prefix", "&8[&6Dungeons&8]&r ");
        receiver.sendMessage(colour(prefix + format(key, placeholders)));
    }

    /**
     * Sends the message without the prefix.
     */
    public void sendPlainMessage(CommandSender receiver, String key) {
        receiver.sendMessage(colour(format(key, Map.of())));
    }

    /**
     * Sends each line of the message on its own, without the prefix.
     */
    public void sendMultiline(CommandSender receiver, String key, Map<String, String> placeholders) {
        for (String line : format(key, placeholders).split("\n")) {
            receiver.sendMessage(colour(line));
        }
    }

    /**
     * The display name of a stage mission type (mission-names.TYPE). For example,
     * KILL_MOBS gives "Kill mobs" when the file has no entry.
     */
    public String getMissionName(String type) {
        String fallback = type.charAt(0) + type.substring(1).toLowerCase(Locale.ROOT).replace('_', ' ');
        return messages.getString("mission-names." + type, fallback);
    }

    /**
     * A key missing from the file is shown as the key itself.
     */
    private String format(String key, Map<String, String> placeholders) {
        String text = messages.getString(key, key);
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            text = text.replace(entry.getKey(), entry.getValue());
        }
        return text;
    }

    private String colour(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }
}
