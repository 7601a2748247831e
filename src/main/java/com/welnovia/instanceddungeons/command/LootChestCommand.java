/*
 * Handles a loot chest admin command that lets a player with the admin permission list its help or
 * receive a chest item carrying a loot chest id. onCommand checks the permission, then the sender
 * type, then dispatches on the lowercased first argument. giveChest writes the id into the item's
 * persistent data under the key built once in the constructor, which getChestKey exposes for
 * reading the id back.
 */
package com.welnovia.instanceddungeons.command;

import com.welnovia.instanceddungeons.InstancedDungeonsPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class LootChestCommand implements CommandExecutor, TabCompleter {

    private final InstancedDungeonsPlugin plugin;
    /**
     * Bound to this plugin's namespace with the name "loot_chest_id"; renaming it would make ids
     * on items tagged earlier unreadable through this key.
     */
    private final NamespacedKey chestKey;

    public LootChestCommand(InstancedDungeonsPlugin plugin) {
        this.plugin = plugin;
        this.chestKey = new NamespacedKey(plugin, "loot_chest_id");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The permission is checked before the sender type, so a console sender without the
        // permission gets the no-permission message rather than the players-only one.
        if (!sender.hasPermission("instanceddungeons.admin")) {
            plugin.getMessageManager().send(sender, "no-permission");
            return true;
        }

        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only players can use this command!");
            return true;
        }

        if (args.length == 0) {
            showHelp(player);
            return true;
        }

        // Lowercasing lets "GIVE" and "give" reach the same case; anything else, including an
        // empty string, falls to the default message.
        switch (args[0].toLowerCase()) {
            case "help":
                showHelp(player);
                break;

            case "give":
                giveChest(player, args);
                break;

            default:
                player.sendMessage(ChatColor.RED + "Unknown subcommand! Use /lootchest help");
                break;
        }

        // Returning true on every path stops Bukkit from printing the registered usage text, since
        // each branch already sent its own feedback.
        return true;
    }

    private void showHelp(Player player) {
        player.sendMessage(ChatColor.GOLD + "========== LootChest Commands ==========");
        player.sendMessage(ChatColor.YELLOW + "/lootchest help" + ChatColor.GRAY + " - Show this help");
        player.sendMessage(ChatColor.YELLOW + "/lootchest give <id>" + ChatColor.GRAY + " - Get a loot chest item");
    }

    private void giveChest(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(ChatColor.RED + "Usage: /lootchest give <id>");
            return;
        }

        // The id is taken verbatim and not validated; later arguments are ignored, so "give boss_a
        // extra" yields the id "boss_a".
        String chestId = args[1];

        ItemStack chestItem = new ItemStack(Material.CHEST);
        ItemMeta meta = chestItem.getItemMeta();

        // Without item meta, a plain untagged chest is still given and the success message still
        // sent.
        if (meta != null) {
            meta.setDisplayName(ChatColor.GOLD + "Loot Chest: " + chestId);

            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + "Place this chest in a dungeon");
            lore.add(ChatColor.GRAY + "to create a loot chest");
            lore.add(ChatColor.YELLOW + "ID: " + chestId);
            meta.setLore(lore);

            // Only this tag carries the id in machine-readable form; the display name and lore are
            // for players.
            meta.getPersistentDataContainer().set(chestKey, PersistentDataType.STRING, chestId);

            chestItem.setItemMeta(meta);
        }

        player.getInventory().addItem(chestItem);
        player.sendMessage(ChatColor.GREEN + "Gave loot chest: " + chestId);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Suggestions are given only for the first argument, by case-insensitive prefix: "G" gives
        // ["give"], an empty argument gives both names.
        if (args.length == 1) {
            return Arrays.asList("help", "give").stream()
                    .filter(s -> s.toLowerCase().startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }

        // An empty list rather than null keeps Bukkit from falling back to suggesting player
        // names.
        return new ArrayList<>();
    }

    public NamespacedKey getChestKey() {
        return chestKey;
    }
}
