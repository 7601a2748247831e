/*
 * Maps between config IDs and potion or enchanted-book ItemStacks, whose identity lies in their
 * metadata, and falls back to plain Material names for all other items. toConfigId reads the ID
 * from an item, while parsePotionId and parseEnchantedBookId read an ID back into a spec that
 * createItem builds. Both directions share normalizeId and the enchantment helpers, and the
 * parsers read the same MATERIAL_EFFECT and ENCHANTED_BOOK_NAME_LEVEL formats that toConfigId
 * writes. createItemStacks and matches try the special IDs first and use Material.matchMaterial
 * only when an ID is not special.
 */
package com.welnovia.instanceddungeons.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionType;

/**
 * Supports the custom configuration IDs used for vanilla potion items and
 * single-enchantment enchanted books. Those items are still normal vanilla item
 * types, but need custom metadata when converted into real ItemStacks.
 */
public final class SpecialVanillaItem {
    public static final String PRO_URL = "https://marketplace.example/resources/premium-edition/";

    /**
     * Item types that carry a base potion type. Each name followed by "_" is the prefix of a
     * potion ID.
     */
    private static final Set<Material> POTION_MATERIALS = Set.of(
            Material.POTION,
            Material.SPLASH_POTION,
            Material.LINGERING_POTION,
            Material.TIPPED_ARROW
    );

    /**
     * Base potion type names accepted in IDs. A name outside this set is never written by
     * toConfigId or parsed, and parsePotionId also requires the name to exist in PotionType.
     */
    private static final Set<String> SUPPORTED_POTION_EFFECTS = Set.of(
            "NIGHT_VISION", "LONG_NIGHT_VISION",
            "INVISIBILITY", "LONG_INVISIBILITY",
            "LEAPING", "LONG_LEAPING", "STRONG_LEAPING",
            "FIRE_RESISTANCE", "LONG_FIRE_RESISTANCE",
            "SWIFTNESS", "LONG_SWIFTNESS", "STRONG_SWIFTNESS",
            "SLOWNESS", "LONG_SLOWNESS", "STRONG_SLOWNESS",
            "WATER_BREATHING", "LONG_WATER_BREATHING",
            "HEALING", "STRONG_HEALING",
            "HARMING", "STRONG_HARMING",
            "POISON", "LONG_POISON", "STRONG_POISON",
            "REGENERATION", "LONG_REGENERATION", "STRONG_REGENERATION",
            "STRENGTH", "LONG_STRENGTH", "STRONG_STRENGTH",
            "WEAKNESS", "LONG_WEAKNESS",
            "LUCK",
            "SLOW_FALLING", "LONG_SLOW_FALLING",
            "TURTLE_MASTER", "LONG_TURTLE_MASTER", "STRONG_TURTLE_MASTER",
            "INFESTED", "OOZING", "WEAVING", "WIND_CHARGED"
    );

    private SpecialVanillaItem() {
    }

    /**
     * Builds IDs such as "SPLASH_POTION_LONG_SWIFTNESS" or "ENCHANTED_BOOK_SHARPNESS_5". Returns
     * empty for null, air, unsupported potion types, books with zero or several stored
     * enchantments, and levels outside 1 to the enchantment's maximum. In those cases matches
     * compares by plain material instead.
     */
    public static Optional<String> toConfigId(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return Optional.empty();
        }

        if (POTION_MATERIALS.contains(item.getType())
                && item.getItemMeta() instanceof PotionMeta meta) {
            PotionType potionType = meta.getBasePotionType();
            if (potionType != null && SUPPORTED_POTION_EFFECTS.contains(potionType.name())) {
                return Optional.of(item.getType().name() + "_" + potionType.name());
            }
        }

        if (item.getType() == Material.ENCHANTED_BOOK
            && item.getItemMeta() instanceof EnchantmentStorageMeta meta) {
            Map<Enchantment, Integer> enchants = meta.getStoredEnchants();
            if (enchants.size() == 1) {
                Map.Entry<Enchantment, Integer> entry = enchants.entrySet().iterator().next();
                String key = enchantmentId(entry.getKey());
                int level = entry.getValue();
                if (key != null && level >= 1 && level <= entry.getKey().getMaxLevel()) {
                    return Optional.of("ENCHANTED_BOOK_" + key.toUpperCase(Locale.ROOT) + "_" + level);
                }
            }
        }

        return Optional.empty();
    }


    /**
     * Returns true for a book that stores more than one enchantment, which toConfigId cannot
     * express, and for any other item that carries direct enchantments. A book with a single
     * enchantment returns false even when its level is out of range.
     */
    public static boolean hasUnsupportedEnchantments(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return false;
        }

        if (item.getType() == Material.ENCHANTED_BOOK) {
            return item.getItemMeta() instanceof EnchantmentStorageMeta meta && meta.getStoredEnchants().size() > 1;
        }

        ItemMeta meta = item.getItemMeta();
        return meta != null && meta.hasEnchants();
    }

    public static boolean isSpecialId(String itemId) {
        return parsePotionId(itemId).isPresent() || parseEnchantedBookId(itemId).isPresent();
    }

    /**
     * Returns a single item with its metadata applied. Returns null when the ID is neither a
     * supported potion nor a valid book, and that includes plain material IDs.
     */
    public static ItemStack createItem(String itemId) {
        Optional<PotionSpec> potionSpec = parsePotionId(itemId);
        if (potionSpec.isPresent()) {
            PotionSpec spec = potionSpec.get();
            ItemStack item = new ItemStack(spec.material(), 1);
            ItemMeta meta = item.getItemMeta();
            if (meta instanceof PotionMeta potionMeta) {
                potionMeta.setBasePotionType(spec.potionType());
                item.setItemMeta(potionMeta);
            }
            return item;
        }

        Optional<BookSpec> bookSpec = parseEnchantedBookId(itemId);
        if (bookSpec.isPresent()) {
            BookSpec spec = bookSpec.get();
            ItemStack item = new ItemStack(Material.ENCHANTED_BOOK, 1);
            ItemMeta meta = item.getItemMeta();
            if (meta instanceof EnchantmentStorageMeta bookMeta) {
                // The true flag lets the level pass without restriction. The level was already
                // checked against getMaxLevel during parsing.
                bookMeta.addStoredEnchant(spec.enchantment(), spec.level(), true);
                item.setItemMeta(bookMeta);
            }
            return item;
        }

        return null;
    }

    /**
     * Amounts below 1 become 1. Special items come back as separate one-item clones, so amount 3
     * gives three stacks of one. A plain material gives a single stack of the whole amount, and an
     * unknown ID or a non-item material gives an empty list.
     */
    public static List<ItemStack> createItemStacks(String itemId, int amount) {
        int safeAmount = Math.max(1, amount);
        ItemStack special = createItem(itemId);
        if (special != null) {
            List<ItemStack> items = new ArrayList<>();
            for (int i = 0; i < safeAmount; i++) {
                items.add(special.clone());
            }
            return items;
        }

        Material material = Material.matchMaterial(itemId);
        if (material != null && material.isItem()) {
            return List.of(new ItemStack(material, safeAmount));
        }

        return Collections.emptyList();
    }

    /**
     * When the item has a special ID, only an equal normalized ID matches, so "potion" does not
     * match a night vision potion. An item without a special ID, such as a book with two
     * enchantments, is compared by material alone.
     */
    public static boolean matches(ItemStack item, String itemId) {
        if (item == null || item.getType().isAir()) {
            return false;
        }

        Optional<String> specialId = toConfigId(item);
        if (specialId.isPresent()) {
            return specialId.get().equalsIgnoreCase(normalizeId(itemId));
        }

        Material material = Material.matchMaterial(itemId);
        return material != null && item.getType() == material;
    }

    /**
     * Lists each potion material combined with each supported effect, which is 4 times 42, or 168
     * IDs. Material order is fixed, but effect order follows Set.of iteration, which is
     * unspecified.
     */
    public static Set<String> getPotionIds() {
        Set<String> ids = new LinkedHashSet<>();
        for (Material material : List.of(Material.POTION, Material.SPLASH_POTION, Material.LINGERING_POTION, Material.TIPPED_ARROW)) {
            for (String effect : SUPPORTED_POTION_EFFECTS) {
                ids.add(material.name() + "_" + effect);
            }
        }
        return ids;
    }

    /**
     * Gives one ID per enchantment, always at its maximum level, mapped to that level, for example
     * "ENCHANTED_BOOK_SHARPNESS_5" to 5. Lower levels are valid IDs but are not listed.
     */
    public static Map<String, Integer> getEnchantedBookIds() {
        Map<String, Integer> ids = new LinkedHashMap<>();
        for (Enchantment enchantment : Enchantment.values()) {
            String key = enchantmentId(enchantment);
            if (key != null) {
                ids.put("ENCHANTED_BOOK_" + key.toUpperCase(Locale.ROOT) + "_" + enchantment.getMaxLevel(), enchantment.getMaxLevel());
            }
        }
        return ids;
    }

    /**
     * At most one prefix can match an ID, because no potion material's prefix starts another ID's
     * prefix, so the unordered set iteration cannot change the result. Once a prefix matches, the
     * rest of the ID must be a supported effect that PotionType also defines.
     */
    public static Optional<PotionSpec> parsePotionId(String itemId) {
        String normalized = normalizeId(itemId);
        for (Material material : POTION_MATERIALS) {
            String prefix = material.name() + "_";
            if (!normalized.startsWith(prefix)) {
                continue;
            }

            String potionName = normalized.substring(prefix.length());
            if (!SUPPORTED_POTION_EFFECTS.contains(potionName)) {
                return Optional.empty();
            }

            try {
                return Optional.of(new PotionSpec(material, PotionType.valueOf(potionName)));
            } catch (IllegalArgumentException ignored) {
                return Optional.empty();
            }
        }
        return Optional.empty();
    }

    /**
     * Splits at the last underscore so that enchantment names containing underscores survive:
     * "ENCHANTED_BOOK_FIRE_ASPECT_2" gives "FIRE_ASPECT" and level 2. A missing name, a missing or
     * non-numeric level, an unknown enchantment, or a level outside 1 to the maximum all give
     * empty.
     */
    public static Optional<BookSpec> parseEnchantedBookId(String itemId) {
        String normalized = normalizeId(itemId);
        String prefix = "ENCHANTED_BOOK_";
        if (!normalized.startsWith(prefix)) {
            return Optional.empty();
        }

        String rest = normalized.substring(prefix.length());
        int split = rest.lastIndexOf('_');
        // A split of 0 means an empty name, as in "_2". A split at the last index means an empty
        // level, as in "SHARPNESS_". A split of -1 means there is no underscore.
        if (split <= 0 || split == rest.length() - 1) {
            return Optional.empty();
        }

        String enchantName = rest.substring(0, split);
        int level;
        try {
            level = Integer.parseInt(rest.substring(split + 1));
        } catch (NumberFormatException ignored) {
            return Optional.empty();
        }

        Enchantment enchantment = parseEnchantment(enchantName);
        if (enchantment == null || level < 1 || level > enchantment.getMaxLevel()) {
            return Optional.empty();
        }

        return Optional.of(new BookSpec(enchantment, level));
    }

    /**
     * Null maps to an ID that no parser accepts. Hyphens become underscores and letters become
     * upper case, so "splash-potion_healing" reads as "SPLASH_POTION_HEALING".
     */
    private static String normalizeId(String itemId) {
        return itemId == null ? "" : itemId.trim().replace('-', '_').toUpperCase(Locale.ROOT);
    }

    @SuppressWarnings("deprecation")
    private static Enchantment parseEnchantment(String name) {
        if (name == null || name.isBlank()) {
            return null;
        }

        // The registry key in lower case is tried first, then the legacy Bukkit enchantment name.
        // A name that is no valid key, such as one with a colon or a space, names no enchantment.
        NamespacedKey key;
        try {
            key = NamespacedKey.minecraft(name.toLowerCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
        Enchantment enchantment = Registry.ENCHANTMENT.get(key);
        if (enchantment != null) {
            return enchantment;
        }

        // The legacy name lookup is the deprecated call covered by the warning suppression on this
        // method.
        return Enchantment.getByName(name.toUpperCase(Locale.ROOT));
    }

    /**
     * Returns the key without its namespace, for example "sharpness". The key comes from the
     * registry first and from the enchantment itself otherwise. Null input or a failing lookup
     * gives null, which callers treat as having no ID.
     */
    private static String enchantmentId(Enchantment enchantment) {
        if (enchantment == null) {
            return null;
        }

        NamespacedKey key = Registry.ENCHANTMENT.getKey(enchantment);
        if (key != null) {
            return key.getKey();
        }

        try {
            return enchantment.getKey().getKey();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Potion material and base type parsed from an ID. createItem applies the type to a new item
     * of that material.
     */
    public record PotionSpec(Material material, PotionType potionType) {
    }

    /**
     * Enchantment and a level that parsing has already checked lies in 1 to the enchantment's
     * maximum.
     */
    public record BookSpec(Enchantment enchantment, int level) {
    }
}
