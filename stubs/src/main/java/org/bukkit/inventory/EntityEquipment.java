// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.inventory;

/** What a living entity wears and holds. */
public interface EntityEquipment {
    ItemStack getItemInMainHand();
    void setItemInMainHand(ItemStack item);
    void setItemInOffHand(ItemStack item);
    void setHelmet(ItemStack item);
    void setChestplate(ItemStack item);
    void setLeggings(ItemStack item);
    void setBoots(ItemStack item);
}
