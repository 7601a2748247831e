// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.inventory.meta;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.persistence.PersistentDataHolder;

import java.util.List;

/** Name, lore, enchantments and data of an item. */
public interface ItemMeta extends Cloneable, PersistentDataHolder {
    boolean hasDisplayName();
    String getDisplayName();
    void setDisplayName(String name);
    void setLore(List<String> lore);
    boolean hasEnchants();
    /** False when nothing changed, or the level lies outside 1..max and restrictions apply. */
    boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);
}
