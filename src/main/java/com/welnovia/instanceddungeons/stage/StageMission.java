/*
 * Describes one stage mission: its type plus the settings the types use, such as a required count,
 * duration, key stage id, payment mode, money and item costs, lore, sacrifice rules and target
 * blocks. fromConfig builds a mission from a configuration section, falling back to defaults for
 * missing or unparsable values, and writeTo saves it back with only the keys its type uses.
 * Setters clamp negatives and turn nulls into defaults, and collection setters refill the existing
 * lists and set.
 */
package com.welnovia.instanceddungeons.stage;

import com.welnovia.instanceddungeons.config.ItemSource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;

public class StageMission {

    private final StageMissionType type;
    private int required;
    private int durationSeconds;
    private String keyStageId;
    private StagePaymentMode paymentMode;
    private double moneyAmount;
    private final List<ItemSource> itemCosts;
    private final List<String> lore;
    private StageSacrificeMode sacrificeMode;
    private StageSacrificeOutcome sacrificeOutcome;
    private boolean sacrificeDropItems;
    private final Set<StageBlockCoordinate> blocks;

    public StageMission(StageMissionType type) {
        this.type = type;
        this.required = 1;
        this.durationSeconds = 0;
        this.keyStageId = "";
        this.paymentMode = StagePaymentMode.ANY_PLAYER;
        this.moneyAmount = 0D;
        this.itemCosts = new ArrayList<>();
        this.lore = new ArrayList<>();
        this.sacrificeMode = StageSacrificeMode.LEADER_SELECTS;
        this.sacrificeOutcome = StageSacrificeOutcome.SPECTATOR;
        this.sacrificeDropItems = false;
        this.blocks = new LinkedHashSet<>();
    }

    public StageMissionType getType() {
        return type;
    }

    public int getRequired() {
        return required;
    }

    /**
     * Negative counts become 0; the constructor starts at 1.
     */
    public void setRequired(int required) {
        this.required = Math.max(0, required);
    }

    public int getDurationSeconds() {
        return durationSeconds;
    }

    public void setDurationSeconds(int durationSeconds) {
        this.durationSeconds = Math.max(0, durationSeconds);
    }

    public String getKeyStageId() {
        return keyStageId;
    }

    /**
     * Trims whitespace and turns null into an empty string, so the stored id is never null.
     */
    public void setKeyStageId(String keyStageId) {
        this.keyStageId = keyStageId != null ? keyStageId.trim() : "";
    }

    public StagePaymentMode getPaymentMode() {
        return paymentMode;
    }

    /**
     * Null resets to ANY_PLAYER, so paymentMode is never null, which writeTo relies on when
     * calling name().
     */
    public void setPaymentMode(StagePaymentMode paymentMode) {
        this.paymentMode = paymentMode != null ? paymentMode : StagePaymentMode.ANY_PLAYER;
    }

    public double getMoneyAmount() {
        return moneyAmount;
    }

    /**
     * Negative amounts become 0.
     */
    public void setMoneyAmount(double moneyAmount) {
        this.moneyAmount = Math.max(0D, moneyAmount);
    }

    /**
     * Returns the live list; edits through it change this mission.
     */
    public List<ItemSource> getItemCosts() {
        return itemCosts;
    }

    public List<String> getLore() {
        return lore;
    }

    public void setLore(List<String> lore) {
        this.lore.clear();
        if (lore != null) {
            this.lore.addAll(lore);
        }
    }

    public void setItemCosts(List<ItemSource> costs) {
        itemCosts.clear();
        if (costs != null) {
            itemCosts.addAll(costs);
        }
    }

    public StageSacrificeMode getSacrificeMode() {
        return sacrificeMode;
    }

    public void setSacrificeMode(StageSacrificeMode sacrificeMode) {
        this.sacrificeMode = sacrificeMode != null ? sacrificeMode : StageSacrificeMode.LEADER_SELECTS;
    }

    public StageSacrificeOutcome getSacrificeOutcome() {
        return sacrificeOutcome;
    }

    public void setSacrificeOutcome(StageSacrificeOutcome sacrificeOutcome) {
        this.sacrificeOutcome = sacrificeOutcome != null ? sacrificeOutcome : StageSacrificeOutcome.SPECTATOR;
    }

    public boolean isSacrificeDropItems() {
        return sacrificeDropItems;
    }

    public void setSacrificeDropItems(boolean sacrificeDropItems) {
        this.sacrificeDropItems = sacrificeDropItems;
    }

    public Set<StageBlockCoordinate> getBlocks() {
        return blocks;
    }

    public void setBlocks(Set<StageBlockCoordinate> blocks) {
        this.blocks.clear();
        if (blocks != null) {
            this.blocks.addAll(blocks);
        }
    }

    /**
     * Returns null when the section is null, has a blank type or names no StageMissionType; the
     * name is upper-cased with the root locale first, so kill_mobs loads as KILL_MOBS.
     */
    public static StageMission fromConfig(ConfigurationSection section) {
        if (section == null) {
            return null;
        }

        String typeName = section.getString("type", "").trim();
        if (typeName.isBlank()) {
            return null;
        }

        StageMissionType missionType;
        try {
            missionType = StageMissionType.valueOf(typeName.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return null;
        }

        StageMission mission = new StageMission(missionType);
        // A missing required key keeps the constructor value of 1; the other scalar keys fall back
        // to zero, false or empty.
        mission.setRequired(section.getInt("required", mission.getRequired()));
        mission.setDurationSeconds(section.getInt("duration-seconds", 0));
        mission.setKeyStageId(section.getString("key-stage-id", ""));
        mission.setMoneyAmount(section.getDouble("money-amount", 0D));
        mission.setSacrificeDropItems(section.getBoolean("sacrifice-drop-items", false));
        mission.setLore(section.getStringList("lore"));

        // Each enum key falls back to its default both when absent and when the text matches no
        // constant, so payment-mode: everyone loads as ANY_PLAYER.
        String paymentMode = section.getString("payment-mode", StagePaymentMode.ANY_PLAYER.name());
        try {
            mission.setPaymentMode(StagePaymentMode.valueOf(paymentMode.toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException ignored) {
            mission.setPaymentMode(StagePaymentMode.ANY_PLAYER);
        }

        String sacrificeMode = section.getString("sacrifice-mode", StageSacrificeMode.LEADER_SELECTS.name());
        try {
            mission.setSacrificeMode(StageSacrificeMode.valueOf(sacrificeMode.toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException ignored) {
            mission.setSacrificeMode(StageSacrificeMode.LEADER_SELECTS);
        }

        String sacrificeOutcome = section.getString("sacrifice-outcome", StageSacrificeOutcome.SPECTATOR.name());
        try {
            mission.setSacrificeOutcome(StageSacrificeOutcome.valueOf(sacrificeOutcome.toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException ignored) {
            mission.setSacrificeOutcome(StageSacrificeOutcome.SPECTATOR);
        }

        // A block entry with a missing or non-numeric coordinate is kept with 0 in that place, so
        // a map holding only x: 5 loads as (5, 0, 0).
        Set<StageBlockCoordinate> loadedBlocks = new LinkedHashSet<>();
        List<Map<?, ?>> blockMaps = section.getMapList("blocks");
        for (Map<?, ?> map : blockMaps) {
            int x = asInt(map.get("x"));
            int y = asInt(map.get("y"));
            int z = asInt(map.get("z"));
            loadedBlocks.add(new StageBlockCoordinate(x, y, z));
        }
        mission.setBlocks(loadedBlocks);

        List<ItemSource> costs = new ArrayList<>();
        List<Map<?, ?>> itemMaps = section.getMapList("items");
        for (Map<?, ?> map : itemMaps) {
            // Item entries default to the text VANILLA and amount 1; entries with a blank item
            // name or an unknown provider are skipped, and amounts below 1 are raised to 1, so
            // amount 0 loads as 1.
            Object rawType = map.containsKey("type") ? map.get("type") : "VANILLA";
            Object rawItem = map.containsKey("item") ? map.get("item") : "";
            Object rawAmount = map.containsKey("amount") ? map.get("amount") : 1;
            String type = String.valueOf(rawType);
            String item = String.valueOf(rawItem).trim();
            if (item.isBlank()) {
                continue;
            }
            int amount = Math.max(1, asInt(rawAmount));
            try {
                ItemSource.ItemProvider costType = ItemSource.ItemProvider.valueOf(type.toUpperCase(Locale.ROOT));
                costs.add(new ItemSource(costType, item, amount));
            } catch (IllegalArgumentException ignored) {
            }
        }
        mission.setItemCosts(costs);

        return mission;
    }

    /**
     * Writes the type name and then only the fields that type uses, so a TIME mission saves
     * duration-seconds but not required. It only sets keys and never removes keys already in the
     * section.
     */
    public void writeTo(ConfigurationSection section) {
        section.set("type", type.name());
        switch (type) {
            case KILL_MOBS -> {
                section.set("required", required);
            }
            case LEVER, BUTTON, PRESSURE_PLATE -> {
                section.set("required", required);
                section.set("blocks", serializeBlocks());
            }
            case REQUIRED_KEY -> {
                section.set("required", required);
                // A blank key stage id is left out; fromConfig reads the missing key back as an
                // empty string.
                if (keyStageId != null && !keyStageId.isBlank()) {
                    section.set("key-stage-id", keyStageId);
                }
            }
            case TIME -> {
                section.set("duration-seconds", durationSeconds);
            }
            case SACRIFICE -> {
                section.set("required", required);
                section.set("sacrifice-mode", sacrificeMode.name());
                section.set("sacrifice-outcome", sacrificeOutcome.name());
                section.set("sacrifice-drop-items", sacrificeDropItems);
                writeLoreIfPresent(section);
            }
            case MONEY_PAYMENT -> {
                section.set("payment-mode", paymentMode.name());
                section.set("money-amount", moneyAmount);
                writeLoreIfPresent(section);
            }
            case ITEM_PAYMENT -> {
                section.set("payment-mode", paymentMode.name());
                section.set("items", serializeItems());
                writeLoreIfPresent(section);
            }
        }
    }

    /**
     * Writes each block as an ordered x, y, z map, the shape fromConfig reads from the blocks
     * list.
     */
    private List<Map<String, Object>> serializeBlocks() {
        List<Map<String, Object>> blockMaps = new ArrayList<>();
        for (StageBlockCoordinate block : blocks) {
            LinkedHashMap<String, Object> map = new LinkedHashMap<>();
            map.put("x", block.getX());
            map.put("y", block.getY());
            map.put("z", block.getZ());
            blockMaps.add(map);
        }
        return blockMaps;
    }

    /**
     * Matches the items format fromConfig reads: provider constant name, item name and amount.
     */
    private List<Map<String, Object>> serializeItems() {
        List<Map<String, Object>> itemMaps = new ArrayList<>();
        for (ItemSource cost : itemCosts) {
            LinkedHashMap<String, Object> map = new LinkedHashMap<>();
            map.put("type", cost.getProvider().name());
            map.put("item", cost.getName());
            map.put("amount", cost.getAmount());
            itemMaps.add(map);
        }
        return itemMaps;
    }

    /**
     * Skips empty lore, so a mission without lore saves no lore key at all.
     */
    private void writeLoreIfPresent(ConfigurationSection section) {
        if (!lore.isEmpty()) {
            section.set("lore", lore);
        }
    }

    /**
     * Numbers are truncated by intValue, so 2.9 gives 2; anything else is parsed from its text and
     * gives 0 on failure, including null, which becomes the text null.
     */
    private static int asInt(Object value) {
        if (value instanceof Number number) {
            return number.intValue();
        }
        try {
            return Integer.parseInt(String.valueOf(value));
        } catch (Exception ignored) {
            return 0;
        }
    }
}
