// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.inventory.meta;

import org.bukkit.enchantments.Enchantment;

import java.util.Map;

/** The enchantments an enchanted book holds. */
public interface EnchantmentStorageMeta extends ItemMeta {
    Map<Enchantment, Integer> getStoredEnchants();
    boolean addStoredEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);
}
