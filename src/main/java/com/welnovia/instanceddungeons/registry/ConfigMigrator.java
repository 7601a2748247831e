package com.welnovia.instanceddungeons.registry;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Adds the keys that newer versions read to dungeon files written by older ones. Each step adds
 * only what is missing and writes the lines as text, so the file's comments and other keys stay as
 * they are. Each returns true when it changed the file, so running it again does nothing.
 */
public final class ConfigMigrator {
    private static final String[] ITEM_RESTRICTIONS = {
            "block-elytra", "block-ender-pearls", "block-chorus-fruit", "block-enchanted-golden-apples",
            "block-wind-charges", "block-firework-rockets", "block-mace", "block-trident"
    };
    private static final Pattern ITEM_RESTRICTIONS_HEADER =
            Pattern.compile("(?m)^item-restrictions:[ \\t]*(#.*)?(\\r?\\n)([ \\t]*)");
    private static final Pattern ITEM_RESTRICTIONS_FLOW = Pattern.compile("(?m)^item-restrictions:[ \\t]*\\{");

    private ConfigMigrator() {
    }

    /**
     * Adds allow-fly: false (flight stays forced off, as before the key existed).
     */
    public static boolean addAllowFly(File configFile) throws IOException {
        if (YamlConfiguration.loadConfiguration(configFile).contains("allow-fly")) {
            return false;
        }
        String nl = System.lineSeparator();
        append(configFile, "# Allow players to use flight already granted by game mode, permissions, or another plugin" + nl
                + "allow-fly: false" + nl);
        return true;
    }

    /**
     * Adds each missing item-restrictions key as false (vanilla behaviour): under the existing
     * item-restrictions line or inside its braces, or as a new section at the end of the file.
     */
    public static boolean addItemRestrictions(File configFile) throws IOException {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);
        List<String> missing = new ArrayList<>();
        for (String key : ITEM_RESTRICTIONS) {
            if (!config.contains("item-restrictions." + key)) {
                missing.add(key);
            }
        }
        if (missing.isEmpty()) {
            return false;
        }

        String nl = System.lineSeparator();
        String content = Files.readString(configFile.toPath(), StandardCharsets.UTF_8);
        Matcher header = ITEM_RESTRICTIONS_HEADER.matcher(content);
        if (config.contains("item-restrictions") && header.find()) {
            // New keys take the indentation of the line below the section header.
            String indent = header.group(3).isEmpty() ? "  " : header.group(3);
            StringBuilder lines = new StringBuilder();
            for (String key : missing) {
                lines.append(indent).append(key).append(": false").append(header.group(2));
            }
            content = content.substring(0, header.end(2)) + lines + content.substring(header.end(2));
            Files.writeString(configFile.toPath(), content, StandardCharsets.UTF_8);
            return true;
        }

        Matcher flow = ITEM_RESTRICTIONS_FLOW.matcher(content);
        if (flow.find()) {
            // A section written as {block-mace: true} takes the new keys inside its braces.
            StringBuilder keys = new StringBuilder();
            for (String key : missing) {
                keys.append(key).append(": false, ");
            }
            Files.writeString(configFile.toPath(), content.substring(0, flow.end()) + keys + content.substring(flow.end()),
                    StandardCharsets.UTF_8);
            return true;
        }

        StringBuilder block = new StringBuilder("# Item and movement restrictions inside this dungeon instance")
                .append(nl).append("item-restrictions:").append(nl);
        for (String key : missing) {
            block.append("  ").append(key).append(": false").append(nl);
        }
        append(configFile, block.toString());
        return true;
    }

    /**
     * Adds the reward-logic section to boss.yml or trigger.yml, with the delivery older versions
     * used: boss rewards dropped on the ground for the party, trigger rewards given into the
     * inventory of every alive player.
     */
    public static boolean upgradeRewards(File rewardFile, boolean boss) throws IOException {
        if (YamlConfiguration.loadConfiguration(rewardFile).contains("reward-logic")) {
            return false;
        }
        String nl = System.lineSeparator();
        append(rewardFile, "reward-logic:" + nl
                + "  delivery: " + (boss ? "GROUND" : "INVENTORY") + nl
                + "  recipients: " + (boss ? "PARTY_SHARED" : "EVERY_ALIVE") + nl);
        return true;
    }

    private static void append(File file, String lines) throws IOException {
        String content = Files.readString(file.toPath(), StandardCharsets.UTF_8);
        if (!content.isEmpty() && !content.endsWith("\n")) {
            content += System.lineSeparator();
        }
        Files.writeString(file.toPath(), content + lines, StandardCharsets.UTF_8);
    }
}
