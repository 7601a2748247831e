/*
 * Converts between config-style names and stacks for potions, splash and lingering potions, tipped
 * arrows and enchanted books. Names are normalized (trimmed, dashes turned into underscores, upper
 * case) and parsed into PotionSpec or EnchantedBookSpec, which createItem turns into stacks;
 * createItems falls back to a plain Material. In the other direction lookupKey builds the key from
 * a stack's meta, and matchesItem compares that key with a normalized name, otherwise comparing
 * materials. Potion keys are limited to the fixed set of type names, and book keys to levels 1
 * through the enchantment's maximum.
 */
package com.welnovia.instanceddungeons.registry;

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
 * Handles special vanilla item types that require special serialization:
 * - ENCHANTED_BOOK_XXX (enchanted books with specific enchantments)
 * - POTION_XXX, SPLASH_POTION_XXX, LINGERING_POTION_XXX, TIPPED_ARROW_XXX (potions with effects)
 */
public final class SpecialItems {

    /** Product page URL. */
    public static final String websiteUrl = "https://store.example/resources/item-plugin/";

    /**
     * The materials accepted as potion prefixes when parsing, and checked by lookupKey.
     */
    private static final Set<Material> potionMaterials = Set.of(
            Material.POTION,
            Material.SPLASH_POTION,
            Material.LINGERING_POTION,
            Material.TIPPED_ARROW
    );

    /**
     * Allow-list of base potion types. A type missing here gets no key and cannot be parsed, even
     * if PotionType defines it.
     */
    private static final Set<String> potionTypeNames = Set.of(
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
            "INFESTED",
            "OOZING",
            "WEAVING",
            "WIND_CHARGED"
    );

    private SpecialItems() {
    }

    /**
     * If this stack is a recognized potion or single-enchantment book, returns its canonical key
     * (e.g. {@code POTION_WIND_CHARGED}); otherwise empty.
     */
    public static Optional<String> lookupKey(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return Optional.empty();
        }

        // A splash potion of swiftness gives SPLASH_POTION_SWIFTNESS. A base type outside the
        // allow-list gives no key.
        if (potionMaterials.contains(item.getType()) && item.getItemMeta() instanceof PotionMeta potionMeta) {
            PotionType potionType = potionMeta.getBasePotionType();
            if (potionType != null && potionTypeNames.contains(potionType.name())) {
                return Optional.of(item.getType().name() + "_" + potionType.name());
            }
        }

        if (item.getType() == Material.ENCHANTED_BOOK && item.getItemMeta() instanceof EnchantmentStorageMeta meta) {
            Map<Enchantment, Integer> enchants = meta.getStoredEnchants();
            // Only single-enchant books get a key; multi-enchant books fall through.
            if (enchants.size() == 1) {
                Map.Entry<Enchantment, Integer> entry = enchants.entrySet().iterator().next();
                String enchantName = getEnchantmentName(entry.getKey());
                int level = entry.getValue();

                // Sharpness 5 gives ENCHANTED_BOOK_SHARPNESS_5. A level outside 1 to the maximum
                // gives no key, so matchesItem then compares such a book by material only.
                if (enchantName != null && level >= 1 && level <= entry.getKey().getMaxLevel()) {
                    return Optional.of("ENCHANTED_BOOK_" + enchantName.toUpperCase(Locale.ROOT) + "_" + level);
                }
            }
        }

        return Optional.empty();
    }

    /**
     * True for an enchanted book with more than one stored enchantment, or for any other
     * item that has enchantments.
     */
    public static boolean isMultiEnchantedBook(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return false;
        }
        // For books only the number of stored enchantments counts. For every other item any
        // applied enchantment returns true.
        if (item.getType() == Material.ENCHANTED_BOOK) {
            return item.getItemMeta() instanceof EnchantmentStorageMeta meta && meta.getStoredEnchants().size() > 1;
        }

        ItemMeta meta = item.getItemMeta();
        return meta != null && meta.hasEnchants();
    }

    public static boolean isSpecialItem(String name) {
        return parsePotion(name).isPresent() || parseEnchantedBook(name).isPresent();
    }

    public static ItemStack createItem(String name) {
        Optional<PotionSpec> potionSpec = parsePotion(name);
        if (potionSpec.isPresent()) {
            PotionSpec spec = potionSpec.get();
            // A single stack with the parsed base potion type.
            ItemStack potion = new ItemStack(spec.material(), 1);
            if (potion.getItemMeta() instanceof PotionMeta meta) {
                meta.setBasePotionType(spec.potionType());
                potion.setItemMeta(meta);
            }
            return potion;
        }

        Optional<EnchantedBookSpec> bookSpec = parseEnchantedBook(name);
        if (bookSpec.isPresent()) {
            EnchantedBookSpec spec = bookSpec.get();
            ItemStack book = new ItemStack(Material.ENCHANTED_BOOK, 1);
            if (book.getItemMeta() instanceof EnchantmentStorageMeta meta) {
                // The level was already checked against the enchantment's maximum in
                // parseEnchantedBook.
                meta.addStoredEnchant(spec.enchantment(), spec.level(), true);
                book.setItemMeta(meta);
            }
            return book;
        }

        // Null when the name is neither a potion key nor a book key, even if it is a valid
        // material.
        return null;
    }

    public static List<ItemStack> createItems(String name, int amount) {
        // An amount of zero or less becomes 1. Special items become that many clones of one item,
        // so amount 3 gives three separate stacks.
        int safeAmount = Math.max(1, amount);
        ItemStack special = createItem(name);
        if (special != null) {
            List<ItemStack> items = new ArrayList<>();
            for (int i = 0; i < safeAmount; i++) {
                items.add(special.clone());
            }
            return items;
        }

        Material material = Material.matchMaterial(name);
        if (material != null && material.isItem()) {
            // A plain material becomes one stack of safeAmount, with no split by maximum stack
            // size.
            return List.of(new ItemStack(material, safeAmount));
        }

        return Collections.emptyList();
    }

    /**
     * Matches a configured name against an inventory item.
     * Potions and single-enchant books match by their canonical key; other items match by material.
     */
    public static boolean matchesItem(ItemStack item, String name) {
        if (item == null || item.getType().isAir()) {
            return false;
        }

        Optional<String> key = lookupKey(item);
        if (key.isPresent()) {
            // The name is normalized first, so "potion-swiftness" matches POTION_SWIFTNESS. A
            // stack that has a key never falls back to its material, so the name POTION does not
            // match a swiftness potion.
            return key.get().equalsIgnoreCase(normalizeName(name));
        }

        // Only stacks with no key reach this point, such as multi-enchant books or potions of
        // unlisted types, so ENCHANTED_BOOK matches those but not a single-enchant book.
        Material requested = Material.matchMaterial(name);
        return requested != null && item.getType() == requested;
    }

    public static Set<String> allPotionKeys() {
        Set<String> keys = new LinkedHashSet<>();
        // The materials come from an ordered list, but potionTypeNames is a Set.of with no fixed
        // iteration order, so the order of types within each material can vary.
        for (Material material : List.of(Material.POTION, Material.SPLASH_POTION, Material.LINGERING_POTION, Material.TIPPED_ARROW)) {
            for (String type : potionTypeNames) {
                keys.add(material.name() + "_" + type);
            }
        }
        return keys;
    }

    public static Map<String, Integer> allEnchantedBookKeys() {
        Map<String, Integer> keys = new LinkedHashMap<>();
        for (Enchantment enchant : Enchantment.values()) {
            String name = getEnchantmentName(enchant);
            if (name != null) {
                // Only the maximum level of each enchantment gets a key, and the map value is that
                // level.
                keys.put("ENCHANTED_BOOK_" + name.toUpperCase(Locale.ROOT) + "_" + enchant.getMaxLevel(),
                        enchant.getMaxLevel());
            }
        }
        return keys;
    }

    public static Optional<PotionSpec> parsePotion(String name) {
        String normalized = normalizeName(name);

        // No potion prefix is the start of another one, so at most one can match. Once a prefix
        // matches, an unlisted type ends the search with empty instead of trying other materials.
        for (Material material : potionMaterials) {
            String prefix = material.name() + "_";
            if (!normalized.startsWith(prefix)) {
                continue;
            }

            String typeName = normalized.substring(prefix.length());
            if (!potionTypeNames.contains(typeName)) {
                return Optional.empty();
            }

            try {
                PotionType potionType = PotionType.valueOf(typeName);
                return Optional.of(new PotionSpec(material, potionType));
            } catch (IllegalArgumentException ignored) {
                return Optional.empty();
            }
        }

        return Optional.empty();
    }

    public static Optional<EnchantedBookSpec> parseEnchantedBook(String name) {
        String normalized = normalizeName(name);
        String prefix = "ENCHANTED_BOOK_";
        if (!normalized.startsWith(prefix)) {
            return Optional.empty();
        }

        String remainder = normalized.substring(prefix.length());
        // The last underscore separates the level, so names with several words stay whole:
        // FIRE_ASPECT_2 gives FIRE_ASPECT and 2. The check rejects a missing name, no underscore
        // at all, or a missing level.
        int separator = remainder.lastIndexOf('_');
        if (separator <= 0 || separator == remainder.length() - 1) {
            return Optional.empty();
        }

        String enchantName = remainder.substring(0, separator);
        int level;
        try {
            level = Integer.parseInt(remainder.substring(separator + 1));
        } catch (NumberFormatException e) {
            return Optional.empty();
        }

        Enchantment enchantment = findEnchantment(enchantName);
        if (enchantment == null || level < 1 || level > enchantment.getMaxLevel()) {
            return Optional.empty();
        }

        return Optional.of(new EnchantedBookSpec(enchantment, level));
    }

    private static String normalizeName(String name) {
        if (name == null) {
            // A null name matches no prefix, so both parsers return empty.
            return "";
        }
        return name.trim().replace('-', '_').toUpperCase(Locale.ROOT);
    }

    private static Enchantment findEnchantment(String name) {
        if (name == null || name.isBlank()) {
            return null;
        }

        // The name is first looked up as a lowercase minecraft registry key, then by the uppercase
        // name through getByName.
        NamespacedKey key = NamespacedKey.minecraft(name.toLowerCase(Locale.ROOT));
        Enchantment enchantment = Registry.ENCHANTMENT.get(key);
        if (enchantment != null) {
            return enchantment;
        }

        return Enchantment.getByName(name.toUpperCase(Locale.ROOT));
    }

    private static String getEnchantmentName(Enchantment enchantment) {
        if (enchantment == null) {
            return null;
        }

        NamespacedKey key = Registry.ENCHANTMENT.getKey(enchantment);
        if (key != null) {
            // Only the key's path is kept and its namespace is dropped, matching the
            // minecraft-only lookup in findEnchantment.
            return key.getKey();
        }

        // Fall back to the enchantment's own key
        try {
            // Used when the registry has no key for this enchantment. Any exception gives null,
            // and callers skip that enchantment.
            return enchantment.getKey().getKey();
        } catch (Exception e) {
            return null;
        }
    }

    public record PotionSpec(Material material, PotionType potionType) {
    }

    public record EnchantedBookSpec(Enchantment enchantment, int level) {
    }
}
