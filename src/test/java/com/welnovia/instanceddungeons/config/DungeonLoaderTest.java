/*
 * Checks that a hand-written dungeon folder is read completely by /dungeon reload, written back
 * unchanged by saveDungeon, and that older configs are upgraded only once. The first test writes
 * every config key plus boss, trigger, spawner and loot-chest files. It reloads from the console,
 * asserts each getter, then saves and compares config.yml key by key with its content before. The
 * second test writes three configs that differ only in the shape of item-restrictions and reloads
 * twice. It then checks that the missing keys and reward-logic are added exactly once and that
 * existing lines are kept.
 */
package com.welnovia.instanceddungeons.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Difficulty;
import org.bukkit.Material;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import com.welnovia.instanceddungeons.PluginHarness;
import com.welnovia.instanceddungeons.loot.LootChest;
import com.welnovia.instanceddungeons.loot.LootEntry.LootSource;
import com.welnovia.instanceddungeons.reward.LootEntry;
import com.welnovia.instanceddungeons.reward.RewardDelivery;
import com.welnovia.instanceddungeons.reward.RewardRecipients;
import com.welnovia.instanceddungeons.spawner.MobSpawner;

/** A dungeon folder written by hand is read by /dungeon reload and written back by saveDungeon. */
class DungeonLoaderTest extends PluginHarness {

    /**
     * A shared flow-style location line put in front of the boss, trigger and spawner files: x 4,
     * y 64, z 6 in the world named world.
     */
    private static final String LOCATION = "location: {world: world, x: 4.0, y: 64.0, z: 6.0}\n";

    @Test
    void handWrittenFolderLoadsIntoTheDungeonAndSavesTheSameKeys() throws Exception {
        // Values are picked so that many differ from what a missing key yields in the second test,
        // e.g. allow-fly and block-trident true, so a key that is not read shows up as a wrong
        // value.
        File configFile = write("crypt/config.yml", """
                v: 2.0
                dungeon-type: single
                tower-stage-type: last
                next-dungeon: crypt2
                completion-objective: BOSS
                display-name: The Crypt
                template-world: world
                max-players: 4
                min-players: 2
                time-limit: 900
                max-instances: 2
                difficulty: HARD
                death-behavior: ELIMINATE_TO_EXIT
                lives: {scope: TEAM, amount: 3}
                allow-block-break: true
                allow-block-place: true
                allow-fluid-place: true
                allow-fluid-take: false
                allow-interactions: false
                fail-if-all-players-dead: false
                require-all-players-pay: true
                announce-start: true
                announce-complete: false
                announce-fail: true
                exit-reminder-interval: 60
                freeze-time: true
                freeze-weather: false
                keep-inventory: false
                natural-mob-spawning: true
                mob-griefing: false
                allow-party-pvp: false
                allow-fly: true
                item-restrictions: {block-elytra: true, block-ender-pearls: false, block-chorus-fruit: false,
                  block-enchanted-golden-apples: false, block-wind-charges: false, block-firework-rockets: false,
                  block-mace: false, block-trident: true}
                tnt-mode: DISABLED
                boss: {must-die-to-complete: false, countdown-after-death: 12}
                timer-bossbar: {enabled: false, color: RED, style: SEGMENTED_6, show-time-left: false}
                timer-alerts:
                  10-minutes: {enabled: true, sound: BLOCK_NOTE_BLOCK_PLING}
                  5-minutes: {enabled: false, sound: BLOCK_NOTE_BLOCK_PLING}
                  1-minute: {enabled: true, sound: BLOCK_NOTE_BLOCK_PLING}
                spawn-location: {world: world, x: 10.5, y: 65.0, z: -3.5, yaw: 90.0, pitch: 10.0}
                exit-location: {world: world, x: 0.5, y: 64.0, z: 0.5, yaw: 0.0, pitch: 0.0}
                costs:
                  money: 12.5
                  items:
                  - {type: VANILLA, item: DIAMOND, amount: 3}
                  - {type: NEXO, item: ruby, amount: 2}
                validation-warnings: {chat: false}
                """);
        // The command /Home is expected to read back as home, lower-case and without the slash.
        write("crypt/command-blacklist.yml", "mode: WHITELIST\ncommands: [/Home]\n");
        // INVENTORY and LEADER differ from the GROUND and PARTY_SHARED that a missing reward-logic
        // gives in the second test, so reading the key is visible.
        write("crypt/boss.yml", LOCATION + """
                trigger: ON_PLAYER_NEAR
                trigger-distance: 15.0
                mob-pools: [{type: VANILLA, mob-id: SKELETON, count: 2, chance: 100.0}]
                rewards:
                  enabled: true
                  items: [{type: ITEMSADDER, item: 'ia:gem', amount: 2, chance: 40.0}]
                reward-logic: {delivery: INVENTORY, recipients: LEADER}
                """);
        // Trigger reward rows carry no chance key, unlike the boss rows above.
        write("crypt/trigger.yml", LOCATION + """
                material: OAK_PRESSURE_PLATE
                rewards: {enabled: true, items: [{type: VANILLA, item: EMERALD, amount: 5}]}
                """);
        // Read back as trigger ON_DELAY with time 5, DESPAWN_AFTER_TIME after 30 seconds, and a
        // pool count of 3.
        write("crypt/spawners/s1.yml", LOCATION + """
                trigger: ON_DELAY
                trigger-time: 5
                lifetime-behavior: DESPAWN_AFTER_TIME
                lifetime-seconds: 30
                mob-pools: [{type: VANILLA, mob-id: ZOMBIE, count: 3, chance: 50.0}]
                """);
        // Loot-chest rows use min-amount and max-amount instead of one amount, and this file has
        // no location line.
        write("crypt/loot-chests/c1.yml", """
                min-items-per-drop: 1
                max-items-per-drop: 2
                loot-table: [{type: ORAXEN, item: ruby_sword, min-amount: 2, max-amount: 5, chance: 75.0}]
                """);
        // Reloading from the console reads every folder under dungeons/; the crypt folder must
        // come out with zero validation errors.
        server.dispatchCommand(server.getConsoleSender(), "dungeon reload");

        DungeonConfig d = plugin.getDungeonManager().getDungeon("crypt");
        assertEquals(0, plugin.getDungeonManager().getDungeonInfo("crypt").getErrorCount());
        assertEquals(List.of(DungeonLayout.SINGLE, RoomPosition.LAST, "crypt2", CompletionType.BOSS, "The Crypt", "world"),
                List.of(d.getMode(), d.getTowerStageType(), d.getNextDungeon(), d.getCompletionType(), d.getDisplayName(),
                        d.getTemplateWorldName()));
        // Lives 3 comes from the nested lives section and 12 from boss.countdown-after-death.
        assertEquals(List.of(4, 2, 900, 2, 60, 3, 12), List.of(d.getMaxPlayers(), d.getMinPlayers(), d.getTimeLimit(),
                d.getMaxInstances(), d.getExitReminderInterval(), d.getLivesAmount(), d.getBossCountdownSeconds()));
        // tnt-mode is read as an ItemDropMode and the blacklist file's mode as a ListMode.
        assertEquals(List.of(Difficulty.HARD, DeathRule.ELIMINATE_TO_EXIT, GroupType.TEAM, ItemDropMode.DISABLED,
                BarColor.RED, BarStyle.SEGMENTED_6, ListMode.WHITELIST), List.of(d.getDifficulty(), d.getDeathRule(),
                d.getLivesScope(), d.getTntMode(), d.getBarColor(), d.getBarStyle(), d.getCommandListMode()));
        // Each boolean key, in the order of the file above (item restrictions: elytra and trident only).
        assertEquals(List.of(true, true, true, false, false, false, true, true, false, true, true, false, false, true,
                false, false, true, true, false, false, false, false, false, false, true, false, false, false),
                List.of(d.isAllowBlockBreak(), d.isAllowBlockPlace(), d.isAllowFluidPlace(), d.isAllowFluidTake(), d.isAllowInteractions(),
                        d.isFailIfAllPlayersDead(), d.isRequireAllPlayersPay(), d.isAnnounceStart(), d.isAnnounceComplete(),
                        d.isAnnounceFail(), d.isFreezeTime(), d.isFreezeWeather(), d.isKeepInventory(), d.isNaturalMobSpawning(),
                        d.isMobGriefing(), d.isAllowPartyPvp(), d.isAllowFly(), d.isBlockElytra(), d.isBlockEnderPearls(),
                        d.isBlockChorusFruit(), d.isBlockEnchantedGoldenApples(), d.isBlockWindCharges(), d.isBlockFireworkRockets(), d.isBlockMace(),
                        d.isBlockTrident(), d.isBossMustDieToComplete(), d.isTimerBossbarEnabled(), d.isShowTimeLeft()));
        // Alert keys are named in minutes but looked up in seconds: 300 is the disabled 5-minutes
        // entry, and 60 is 1-minute.
        assertFalse(d.getTimerAlert(300).isEnabled());
        assertEquals("BLOCK_NOTE_BLOCK_PLING", d.getTimerAlert(60).getSound());
        assertEquals(List.of(10.5, 65.0, -3.5, 90.0, 10.0), List.of(d.getStartLocation().getX(),
                d.getStartLocation().getY(), d.getStartLocation().getZ(), (double) d.getStartLocation().getYaw(),
                (double) d.getStartLocation().getPitch()));
        // The world name in exit-location resolves to the harness world object itself.
        assertEquals(world, d.getExitLocation().getWorld());
        assertEquals(Set.of("home"), d.getCommands());

        // Cost and reward rows keep source, item and amount.
        assertEquals(12.5, d.getMoneyCost());
        // Index 1 is the second cost row, so NEXO keeps its provider and its lower-case item name.
        ItemSource cost = d.getItemRequirements().get(1);
        assertEquals(List.of(ItemSource.ItemProvider.NEXO, "ruby", 2), List.of(cost.getProvider(), cost.getName(), cost.getAmount()));
        // Boss rewards are reward.LootEntry rows read with getType, while chest rows below are
        // loot.LootEntry rows read with getSource, and both use LootSource.
        LootEntry reward = d.getBossRewards().get(0);
        assertEquals(List.of(LootSource.ITEMSADDER, "ia:gem", 2, 40.0),
                List.of(reward.getType(), reward.getItem(), reward.getAmount(), reward.getChance()));
        assertTrue(d.isBossRewardsEnabled());
        assertEquals(List.of(RewardDelivery.INVENTORY, RewardRecipients.LEADER),
                List.of(d.getBossRewardLogic().getDelivery(), d.getBossRewardLogic().getRecipients()));
        assertEquals(MobSpawner.SpawnTrigger.ON_PLAYER_NEAR, d.getBossSpawner().getTrigger());
        assertEquals("SKELETON", d.getBossSpawner().getMobPools().get(0).getMobId());
        TriggerConfig trigger = d.getTriggerObjective();
        assertEquals(Material.OAK_PRESSURE_PLATE, trigger.getMaterial());
        assertEquals("EMERALD", trigger.getRewards().get(0).getItem());
        assertEquals(RewardDelivery.INVENTORY, trigger.getRewardLogic().getDelivery());
        MobSpawner spawner = d.getSpawners().get("s1");
        assertEquals(List.of(MobSpawner.SpawnTrigger.ON_DELAY, 5, MobSpawner.LifetimeBehavior.DESPAWN_AFTER_TIME, 30, 3),
                List.of(spawner.getTrigger(), spawner.getTriggerTime(), spawner.getLifetimeBehavior(),
                        spawner.getLifetimeSeconds(), spawner.getMobPools().get(0).getCount()));
        LootChest chest = d.getLootChest("c1");
        // Fully qualified because the simple name LootEntry is imported from the reward package.
        com.welnovia.instanceddungeons.loot.LootEntry row = chest.getLootTable().get(0);
        assertEquals(List.of(1, 2, LootSource.ORAXEN, "ruby_sword", 2, 5, 75.0), List.of(chest.getMinItemsPerDrop(),
                chest.getMaxItemsPerDrop(), row.getSource(), row.getItemId(), row.getMinAmount(), row.getMaxAmount(),
                row.getChance()));

        // The snapshot is taken before saving, so the comparison measures only what saveDungeon
        // rewrites.
        YamlConfiguration before = YamlConfiguration.loadConfiguration(configFile);
        plugin.getDungeonManager().saveDungeon("crypt");
        YamlConfiguration after = YamlConfiguration.loadConfiguration(configFile);
        // getKeys(true) includes nested paths, so equal sets mean save neither drops nor adds a
        // key at any depth.
        assertEquals(before.getKeys(true), after.getKeys(true));
        for (String key : after.getKeys(true)) {
            Object was = before.get(key);
            Object is = after.get(key);
            // Sections are skipped since their leaves are compared on their own; lists compare as
            // lists and other values by String.valueOf, so e.g. an Integer and a Long holding 900
            // both give "900".
            if (!after.isConfigurationSection(key)) {
                assertEquals(was instanceof List ? was : String.valueOf(was), is instanceof List ? is : String.valueOf(is), key);
            }
        }
    }

    @Test
    void oldConfigsGainAllowFlyAndTheMissingItemRestrictionsOnce() throws Exception {
        // No section at all, a block section and a flow section that hold only block-mace.
        Map<String, String> restrictions = Map.of("oldest", "", "block", "item-restrictions:\n  # kept\n  block-mace: true\n",
                "flow", "item-restrictions: {block-mace: true}\n");
        for (Map.Entry<String, String> old : restrictions.entrySet()) {
            // A minimal boss dungeon: version 2.0, the BOSS objective and a template world,
            // followed by one of the three restriction variants.
            write(old.getKey() + "/config.yml", "v: 2.0\ncompletion-objective: BOSS\ntemplate-world: world\n" + old.getValue());
            // boss.yml has no reward-logic here, so the upgrade must add it.
            write(old.getKey() + "/boss.yml", LOCATION + "mob-pools: [{type: VANILLA, mob-id: ZOMBIE, count: 1}]\n");
        }
        server.dispatchCommand(server.getConsoleSender(), "dungeon reload");
        // The second reload repeats the upgrade on already-upgraded files; the counts below must
        // still be one.
        server.dispatchCommand(server.getConsoleSender(), "dungeon reload");

        for (String id : restrictions.keySet()) {
            String text = Files.readString(new File(plugin.getDataFolder(), "dungeons/" + id + "/config.yml").toPath());
            for (String key : List.of("allow-fly:", "item-restrictions:", "block-elytra:", "block-ender-pearls:",
                    "block-chorus-fruit:", "block-enchanted-golden-apples:", "block-wind-charges:",
                    "block-firework-rockets:", "block-mace:", "block-trident:", "# Target server")) {
                // split with limit -1 keeps trailing empty pieces, so the piece count minus one
                // equals the number of occurrences even when a key ends the text; e.g. "a x b x"
                // split on "x" gives 3 pieces, so 2 hits.
                assertEquals(1, text.split(key, -1).length - 1, key + " in\n" + text);
            }
            // Only the block-style section held the # kept line, and it must survive the upgrade.
            assertEquals(id.equals("block"), text.contains("# kept"));
            String boss = Files.readString(new File(plugin.getDataFolder(), "dungeons/" + id + "/boss.yml").toPath());
            assertEquals(1, boss.split("reward-logic:", -1).length - 1);
            DungeonConfig d = plugin.getDungeonManager().getDungeon(id);
            // Added keys read as false; block-mace stays true where a section held it, and oldest
            // had no section at all, so it is false there.
            assertEquals(List.of(false, !id.equals("oldest"), false), List.of(d.isAllowFly(), d.isBlockMace(), d.isBlockTrident()), id);
            // A reward-logic added by the upgrade loads as GROUND delivery to PARTY_SHARED
            // recipients.
            assertEquals(RewardDelivery.GROUND, d.getBossRewardLogic().getDelivery());
            assertEquals(RewardRecipients.PARTY_SHARED, d.getBossRewardLogic().getRecipients());
        }
    }
}
