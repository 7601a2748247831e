// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package standin;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The meta of every item: display name, lore, enchantments, stored enchantments, base potion type and
 * persistent data. Potions get the {@link Potion} kind and enchanted books the {@link Book} kind, so that
 * instanceof tests answer as on a server.
 */
public class StandInItemMeta implements ItemMeta {
    private String displayName;
    private List<String> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    /**
     * Unlike the server, where only enchanted-book meta stores enchantments and only potion meta
     * has a base potion type, every kind of meta here carries both fields and their methods.
     */
    private Map<Enchantment, Integer> storedEnchants = new LinkedHashMap<>();
    private PotionType basePotionType;
    private StandInDataContainer data = new StandInDataContainer();

    /** Meta of the kind the material carries; null for air. */
    public static StandInItemMeta forMaterial(Material type) {
        return switch (type) {
            case AIR, CAVE_AIR, VOID_AIR -> null;
            case POTION, SPLASH_POTION, LINGERING_POTION, TIPPED_ARROW -> new Potion();
            case ENCHANTED_BOOK -> new Book();
            default -> new StandInItemMeta();
        };
    }

    public static final class Potion extends StandInItemMeta implements PotionMeta { }

    public static final class Book extends StandInItemMeta implements EnchantmentStorageMeta { }

    public boolean hasDisplayName() { return displayName != null; }
    public String getDisplayName() { return displayName == null ? "" : displayName; }
    public void setDisplayName(String name) { displayName = name; }
    public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }

    public boolean hasEnchants() { return !enchants.isEmpty(); }
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        return put(enchants, enchantment, level, ignoreLevelRestriction);
    }

    /**
     * Hands out a mutable copy, where the server gives an unmodifiable map; in either case, edits
     * to the result never reach the meta.
     */
    public Map<Enchantment, Integer> getStoredEnchants() { return new LinkedHashMap<>(storedEnchants); }
    public boolean addStoredEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        return put(storedEnchants, enchantment, level, ignoreLevelRestriction);
    }

    public PotionType getBasePotionType() { return basePotionType; }
    public void setBasePotionType(PotionType type) { basePotionType = type; }

    @Override
    public StandInDataContainer getPersistentDataContainer() { return data; }

    private static boolean put(Map<Enchantment, Integer> map, Enchantment enchantment, int level, boolean ignore) {
        if (!ignore && (level < 1 || level > enchantment.getMaxLevel())) {
            return false;
        }
        Integer old = map.put(enchantment, level);
        return old == null || old != level;
    }

    /** True when this meta holds nothing, so that the item counts as having no meta. */
    public boolean isEmpty() {
        return displayName == null && lore == null && enchants.isEmpty() && storedEnchants.isEmpty()
                && basePotionType == null && data.isEmpty();
    }

    @Override
    public StandInItemMeta clone() {
        try {
            StandInItemMeta copy = (StandInItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.storedEnchants = new LinkedHashMap<>(storedEnchants);
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInItemMeta m && Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore)
                && enchants.equals(m.enchants) && storedEnchants.equals(m.storedEnchants)
                && basePotionType == m.basePotionType && data.equals(m.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, enchants, storedEnchants, basePotionType, data);
    }

    /** The fields that are set, for saving. */
    public Map<String, Object> serialize() {
        // The keys are this stub's own: the server's serialized meta names the display name
        // "display-name" and adds a "meta-type" entry, so only deserialize here reads this map
        // back.
        Map<String, Object> map = new LinkedHashMap<>();
        if (displayName != null) map.put("name", displayName);
        if (lore != null) map.put("lore", new ArrayList<>(lore));
        if (!enchants.isEmpty()) map.put("enchants", keys(enchants));
        if (!storedEnchants.isEmpty()) map.put("stored-enchants", keys(storedEnchants));
        if (basePotionType != null) map.put("potion", basePotionType.name());
        if (!data.isEmpty()) map.put("data", data.toMap());
        return map;
    }

    /** Reads what {@link #serialize()} wrote into a meta of the material's kind. */
    @SuppressWarnings("unchecked")
    public static StandInItemMeta deserialize(Material type, Map<?, ?> map) {
        StandInItemMeta meta = forMaterial(type);
        if (meta == null || map == null) {
            return meta;
        }
        meta.displayName = (String) map.get("name");
        meta.setLore((List<String>) map.get("lore"));
        readKeys((Map<?, ?>) map.get("enchants"), meta.enchants);
        readKeys((Map<?, ?>) map.get("stored-enchants"), meta.storedEnchants);
        meta.basePotionType = map.get("potion") == null ? null : PotionType.valueOf((String) map.get("potion"));
        meta.data = StandInDataContainer.fromMap((Map<?, ?>) map.get("data"));
        return meta;
    }

    private static Map<String, Object> keys(Map<Enchantment, Integer> enchants) {
        Map<String, Object> map = new LinkedHashMap<>();
        enchants.forEach((e, level) -> map.put(e.getKey().getNamespace() + ":" + e.getKey().getKey(), level));
        return map;
    }

    private static void readKeys(Map<?, ?> from, Map<Enchantment, Integer> into) {
        if (from != null) {
            from.forEach((key, level) -> into.put(Enchantment.getByKey(NamespacedKey.fromString((String) key)),
                    ((Number) level).intValue()));
        }
    }

    @Override
    public String toString() {
        return "ItemMeta" + serialize();
    }
}
