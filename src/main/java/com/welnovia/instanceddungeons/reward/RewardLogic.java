/*
 * Pairs a reward delivery mode with a recipient group, filling nulls with defaults and parsing
 * both from the nested reward-logic keys of a config section. Each field falls back on its own, so
 * a bad delivery string keeps the default delivery but still honours a valid recipients string.
 * Parsing does not enforce validity; isValidCombination is checked separately, and LootDistributor
 * returns 0 for refused pairs.
 */
package com.welnovia.instanceddungeons.reward;

import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Immutable (delivery, recipients) rule for a reward trigger, with its valid-combination rules.
 */
public final class RewardLogic {

    private final RewardDelivery delivery;
    private final RewardRecipients recipients;

    public RewardLogic(RewardDelivery delivery, RewardRecipients recipients) {
        // Nulls become inventory delivery to every living player, the same pair as
        // inventoryEveryone.
        this.delivery = delivery != null ? delivery : RewardDelivery.INVENTORY;
        this.recipients = recipients != null ? recipients : RewardRecipients.EVERY_ALIVE;
    }

    public static RewardLogic groundShared() {
        return new RewardLogic(RewardDelivery.GROUND, RewardRecipients.PARTY_SHARED);
    }

    public static RewardLogic inventoryEveryone() {
        return new RewardLogic(RewardDelivery.INVENTORY, RewardRecipients.EVERY_ALIVE);
    }

    /**
     * Parse the (reward-logic.delivery, reward-logic.recipients) pair from a config section,
     * falling back to the given defaults for missing or invalid values.
     */
    public static RewardLogic fromSection(ConfigurationSection section, RewardLogic defaults) {
        // A missing section returns the defaults object itself rather than a copy; sharing it is
        // harmless because the class is immutable.
        RewardLogic base = defaults != null ? defaults : inventoryEveryone();
        if (section == null) return base;
        RewardDelivery delivery = parseEnum(RewardDelivery.class,
                section.getString("reward-logic.delivery"), base.delivery);
        RewardRecipients recipients = parseEnum(RewardRecipients.class,
                section.getString("reward-logic.recipients"), base.recipients);
        return new RewardLogic(delivery, recipients);
    }

    private static <E extends Enum<E>> E parseEnum(Class<E> type, String raw, E fallback) {
        if (raw == null || raw.isBlank()) return fallback;
        try {
            // Input is trimmed and uppercased, so " ground " parses as GROUND, while "floor"
            // throws and yields the fallback.
            return Enum.valueOf(type, raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException invalid) {
            return fallback;
        }
    }

    public RewardDelivery getDelivery() { return delivery; }
    public RewardRecipients getRecipients() { return recipients; }

    /**
     * Valid combinations: party_shared↔ground, leader/killer/activator↔inventory, every_alive→either.
     * Invalid combinations are refused by the distributor.
     */
    public boolean isValidCombination() {
        // For example PARTY_SHARED with INVENTORY is refused, because no inventory recipients
        // exist for a shared drop, while EVERY_ALIVE accepts both modes.
        switch (recipients) {
            case PARTY_SHARED:
                return delivery == RewardDelivery.GROUND;
            case LEADER:
            case KILLER:
            case ACTIVATOR:
                return delivery == RewardDelivery.INVENTORY;
            case EVERY_ALIVE:
            default:
                return true;
        }
    }
}
