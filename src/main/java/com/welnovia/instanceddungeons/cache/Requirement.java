/*
 * One stage condition that holds settings for every requirement type, although only the ones its
 * type uses are persisted. fromConfig reads a configuration section and matches enum names
 * case-insensitively. Unknown enum settings fall back to defaults, while a missing or unknown type
 * makes the whole result null. saveTo writes back only the keys that belong to the type. Setters
 * clamp numbers to be non-negative and refill the final collections in place, so the getters
 * return live lists and sets.
 */
package com.welnovia.instanceddungeons.cache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.welnovia.instanceddungeons.config.ItemSource;
import org.bukkit.configuration.ConfigurationSection;

public class Requirement {

    /**
     * Final and fixed at construction; it decides which fields saveTo writes and which are
     * ignored.
     */
    private final RequirementType type;
    private int requiredCount;
    private int durationSeconds;
    /**
     * Never null once set through setKeyStageId: null becomes "" and surrounding whitespace is
     * trimmed.
     */
    private String keyStageId;

    private PaymentMode paymentMode;
    private double moneyAmount;
    private final List<ItemSource> items;

    private final List<String> lore;

    private SacrificeMode sacrificeMode;
    private SacrificeOutcome sacrificeOutcome;
    private boolean sacrificeDropItems;

    private final Set<BlockPos> blocks;

    public Requirement(RequirementType type) {
        this.type = type;
        this.requiredCount = 1;
        this.durationSeconds = 0;
        this.keyStageId = "";
        this.paymentMode = PaymentMode.ANY_PLAYER;
        this.moneyAmount = 0.0;
        this.items = new ArrayList<>();
        this.lore = new ArrayList<>();
        this.sacrificeMode = SacrificeMode.LEADER_SELECTS;
        this.sacrificeOutcome = SacrificeOutcome.SPECTATOR;
        this.sacrificeDropItems = false;
        this.blocks = new LinkedHashSet<>();
    }

    public RequirementType getType() {
        return type;
    }

    public int getRequiredCount() {
        return requiredCount;
    }

    public void setRequiredCount(int requiredCount) {
        // Zero is allowed and negative values become 0; the constructor default is 1.
        this.requiredCount = Math.max(0, requiredCount);
    }

    public int getDurationSeconds() {
        return durationSeconds;
    }

    public void setDurationSeconds(int durationSeconds) {
        // Negative durations become 0, which is also the default.
        this.durationSeconds = Math.max(0, durationSeconds);
    }

    public String getKeyStageId() {
        return keyStageId;
    }

    public void setKeyStageId(String keyStageId) {
        // For example, "  boss " is stored as "boss".
        this.keyStageId = keyStageId == null ? "" : keyStageId.trim();
    }

    public PaymentMode getPaymentMode() {
        return paymentMode;
    }

    public void setPaymentMode(PaymentMode paymentMode) {
        this.paymentMode = paymentMode == null ? PaymentMode.ANY_PLAYER : paymentMode;
    }

    public double getMoneyAmount() {
        return moneyAmount;
    }

    public void setMoneyAmount(double moneyAmount) {
        // Negative amounts become 0.0.
        this.moneyAmount = Math.max(0.0, moneyAmount);
    }

    public List<ItemSource> getItems() {
        return items;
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

    public void setItems(List<ItemSource> items) {
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
    }

    public SacrificeMode getSacrificeMode() {
        return sacrificeMode;
    }

    public void setSacrificeMode(SacrificeMode sacrificeMode) {
        this.sacrificeMode = sacrificeMode == null ? SacrificeMode.LEADER_SELECTS : sacrificeMode;
    }

    public SacrificeOutcome getSacrificeOutcome() {
        return sacrificeOutcome;
    }

    public void setSacrificeOutcome(SacrificeOutcome sacrificeOutcome) {
        this.sacrificeOutcome = sacrificeOutcome == null ? SacrificeOutcome.SPECTATOR : sacrificeOutcome;
    }

    public boolean isSacrificeDropItems() {
        return sacrificeDropItems;
    }

    public void setSacrificeDropItems(boolean sacrificeDropItems) {
        this.sacrificeDropItems = sacrificeDropItems;
    }

    public Set<BlockPos> getBlocks() {
        return blocks;
    }

    public void setBlocks(Set<BlockPos> blocks) {
        this.blocks.clear();
        if (blocks != null) {
            this.blocks.addAll(blocks);
        }
    }

    public static Requirement fromConfig(ConfigurationSection section) {
        if (section == null) {
            return null;
        }

        // The "" default keeps trim from failing when the key is absent; a blank type yields null.
        String rawType = section.getString("type", "").trim();
        if (rawType.isBlank()) {
            return null;
        }

        RequirementType type;
        try {
            // Enum names match case-insensitively, so "kill_mobs" resolves to KILL_MOBS.
            // Locale.ROOT keeps upper-casing independent of the server locale.
            type = RequirementType.valueOf(rawType.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            // An unknown type returns null instead of throwing, so callers must skip null results.
            return null;
        }

        Requirement requirement = new Requirement(type);
        // Absent keys keep their defaults; "required" falls back to the constructor value of 1.
        requirement.setRequiredCount(section.getInt("required", requirement.getRequiredCount()));
        requirement.setDurationSeconds(section.getInt("duration-seconds", 0));
        requirement.setKeyStageId(section.getString("key-stage-id", ""));
        requirement.setMoneyAmount(section.getDouble("money-amount", 0.0));
        requirement.setSacrificeDropItems(section.getBoolean("sacrifice-drop-items", false));
        requirement.setLore(section.getStringList("lore"));

        // Each enum setting falls back to its default on unrecognized text, instead of rejecting
        // the whole requirement.
        String paymentMode = section.getString("payment-mode", PaymentMode.ANY_PLAYER.name());
        try {
            requirement.setPaymentMode(PaymentMode.valueOf(paymentMode.toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException ex) {
            requirement.setPaymentMode(PaymentMode.ANY_PLAYER);
        }

        String sacrificeMode = section.getString("sacrifice-mode", SacrificeMode.LEADER_SELECTS.name());
        try {
            requirement.setSacrificeMode(SacrificeMode.valueOf(sacrificeMode.toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException ex) {
            requirement.setSacrificeMode(SacrificeMode.LEADER_SELECTS);
        }

        String sacrificeOutcome = section.getString("sacrifice-outcome", SacrificeOutcome.SPECTATOR.name());
        try {
            requirement.setSacrificeOutcome(SacrificeOutcome.valueOf(sacrificeOutcome.toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException ex) {
            requirement.setSacrificeOutcome(SacrificeOutcome.SPECTATOR);
        }

        Set<BlockPos> blocks = new LinkedHashSet<>();
        // Each map becomes a BlockPos. Missing or non-numeric coordinates become 0 through toInt,
        // and repeated positions collapse in the set.
        for (Map<?, ?> rawBlock : section.getMapList("blocks")) {
            int x = toInt(rawBlock.get("x"));
            int y = toInt(rawBlock.get("y"));
            int z = toInt(rawBlock.get("z"));
            blocks.add(new BlockPos(x, y, z));
        }
        requirement.setBlocks(blocks);

        List<ItemSource> items = new ArrayList<>();
        for (Map<?, ?> rawItem : section.getMapList("items")) {
            // Missing keys default to provider VANILLA, an empty name and amount 1.
            Object rawProvider = rawItem.containsKey("type") ? rawItem.get("type") : "VANILLA";
            Object rawName = rawItem.containsKey("item") ? rawItem.get("item") : "";
            Object rawAmount = rawItem.containsKey("amount") ? rawItem.get("amount") : 1;

            String providerValue = String.valueOf(rawProvider);
            String itemName = String.valueOf(rawName).trim();
            // Entries with no item name are skipped entirely.
            if (itemName.isBlank()) {
                continue;
            }

            // The amount is at least 1, so 0, negative or unparsable values all become 1.
            int amount = Math.max(1, toInt(rawAmount));
            try {
                // An unknown provider name throws here, and the catch drops only that one item.
                ItemSource.ItemProvider provider = ItemSource.ItemProvider.valueOf(providerValue.toUpperCase(Locale.ROOT));
                items.add(new ItemSource(provider, itemName, amount));
            } catch (IllegalArgumentException ignored) {
            }
        }
        // Replaces any items with the parsed list, in file order.
        requirement.setItems(items);

        return requirement;
    }

    /**
     * Writes the type plus only the keys its type uses. Fields outside that set are not written,
     * so reading the section back with fromConfig gives them their defaults.
     */
    public void saveTo(ConfigurationSection section) {
        section.set("type", type.name());

        // Every one of the nine RequirementType constants has a case.
        switch (type) {
            case KILL_MOBS -> section.set("required", requiredCount);
            case LEVER, BUTTON, PRESSURE_PLATE -> {
                section.set("required", requiredCount);
                section.set("blocks", blockMaps());
            }
            case REQUIRED_KEY -> {
                section.set("required", requiredCount);
                // A blank key stage id is omitted, and fromConfig reads its absence as "".
                if (keyStageId != null && !keyStageId.isBlank()) {
                    section.set("key-stage-id", keyStageId);
                }
            }
            // TIME persists only its duration; requiredCount is not saved for this type.
            case TIME -> section.set("duration-seconds", durationSeconds);
            case SACRIFICE -> {
                section.set("required", requiredCount);
                section.set("sacrifice-mode", sacrificeMode.name());
                section.set("sacrifice-outcome", sacrificeOutcome.name());
                section.set("sacrifice-drop-items", sacrificeDropItems);
                saveLore(section);
            }
            case MONEY_PAYMENT -> {
                section.set("payment-mode", paymentMode.name());
                section.set("money-amount", moneyAmount);
                saveLore(section);
            }
            case ITEM_PAYMENT -> {
                section.set("payment-mode", paymentMode.name());
                section.set("items", itemMaps());
                saveLore(section);
            }
        }
    }

    /**
     * Serializes positions in insertion order as x/y/z maps, the same shape fromConfig reads back.
     */
    private List<Map<String, Object>> blockMaps() {
        List<Map<String, Object>> result = new ArrayList<>();
        for (BlockPos pos : blocks) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("x", pos.getBlockX());
            map.put("y", pos.getBlockY());
            map.put("z", pos.getBlockZ());
            result.add(map);
        }

        return result;
    }

    /**
     * Writes the same three keys fromConfig reads: type (the provider enum name), item and amount.
     */
    private List<Map<String, Object>> itemMaps() {
        List<Map<String, Object>> result = new ArrayList<>();
        for (ItemSource item : items) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("type", item.getProvider().name());
            map.put("item", item.getName());
            map.put("amount", item.getAmount());
            result.add(map);
        }

        return result;
    }

    /**
     * Empty lore is omitted; fromConfig then gets an empty list from getStringList.
     */
    private void saveLore(ConfigurationSection section) {
        if (!lore.isEmpty()) {
            section.set("lore", lore);
        }
    }

    /**
     * Numbers are truncated by intValue, so 2.9 becomes 2. Other values are parsed as decimal
     * text, so "7" becomes 7. Null becomes the text "null", which fails to parse, as does anything
     * else unparsable, and these give 0.
     */
    private static int toInt(Object value) {
        if (value instanceof Number number) {
            return number.intValue();
        }

        try {
            return Integer.parseInt(String.valueOf(value));
        } catch (Exception ex) {
            return 0;
        }
    }
}
