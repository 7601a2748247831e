/*
 * Builds a set of up to six equipment items from a configuration section and puts them on a living
 * entity. load reads one optional subsection per slot (helmet, chestplate, leggings, boots,
 * main-hand, off-hand) and turns each into an ItemStack through parseItem. parseItem yields null
 * for anything it cannot read. apply then writes only the slots that hold an item, so slots left
 * null keep whatever the entity already wears.
 */
package com.welnovia.instanceddungeons.spawner;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Represents equipment for a mob.
 */
public class MobEquipment {

    private ItemStack helmet;
    private ItemStack chestplate;
    private ItemStack leggings;
    private ItemStack boots;
    private ItemStack mainHand;
    private ItemStack offHand;

    public MobEquipment() {
        // Empty equipment
    }

    /**
     * Applies this equipment to an entity.
     */
    public void apply(LivingEntity entity) {
        EntityEquipment equipment = entity.getEquipment();
        // Entities without an equipment container get nothing, and the method returns without
        // error.
        if (equipment == null) return;

        // Each slot is guarded by a null check, so a missing or unparseable item leaves the
        // entity's existing gear in that slot unchanged instead of clearing it.
        if (helmet != null) {
            equipment.setHelmet(helmet);
        }
        if (chestplate != null) {
            equipment.setChestplate(chestplate);
        }
        if (leggings != null) {
            equipment.setLeggings(leggings);
        }
        if (boots != null) {
            equipment.setBoots(boots);
        }
        if (mainHand != null) {
            equipment.setItemInMainHand(mainHand);
        }
        if (offHand != null) {
            equipment.setItemInOffHand(offHand);
        }
    }

    /**
     * Loads equipment from a configuration section.
     */
    public static MobEquipment load(ConfigurationSection config) {
        MobEquipment equipment = new MobEquipment();

        // contains alone does not ensure a section: if the key holds a plain value,
        // getConfigurationSection returns null and parseItem turns that into a null slot.
        if (config.contains("helmet")) {
            equipment.helmet = parseItem(config.getConfigurationSection("helmet"));
        }
        if (config.contains("chestplate")) {
            equipment.chestplate = parseItem(config.getConfigurationSection("chestplate"));
        }
        if (config.contains("leggings")) {
            equipment.leggings = parseItem(config.getConfigurationSection("leggings"));
        }
        if (config.contains("boots")) {
            equipment.boots = parseItem(config.getConfigurationSection("boots"));
        }
        if (config.contains("main-hand")) {
            equipment.mainHand = parseItem(config.getConfigurationSection("main-hand"));
        }
        if (config.contains("off-hand")) {
            equipment.offHand = parseItem(config.getConfigurationSection("off-hand"));
        }

        return equipment;
    }

    @SuppressWarnings("deprecation")
    private static ItemStack parseItem(ConfigurationSection config) {
        if (config == null) return null;

        try {
            String materialName = config.getString("material");
            // A missing or empty material name means no item for this slot.
            if (materialName == null || materialName.isEmpty()) return null;
            
            Material material;
            try {
                // The name is upper-cased before matching enum constants, so 'diamond_helmet'
                // resolves the same as 'DIAMOND_HELMET'. An unknown name yields null rather than a
                // default item.
                material = Material.valueOf(materialName.toUpperCase());
            } catch (IllegalArgumentException e) {
                return null;
            }
            
            ItemStack item = new ItemStack(material);

            // Add enchantments if present
            ItemMeta meta = item.getItemMeta();
            if (meta != null && config.contains("enchantments")) {
                ConfigurationSection enchantSection = config.getConfigurationSection("enchantments");
                if (enchantSection != null) {
                    // Each key is an enchantment name and its value the level. For example,
                    // 'sharpness: 3' tries the name SHARPNESS first, then the namespaced key
                    // sharpness in the default minecraft namespace.
                    for (String enchantName : enchantSection.getKeys(false)) {
                        try {
                            Enchantment enchantment = 
                                Enchantment.getByName(enchantName.toUpperCase());
                            if (enchantment == null) {
                                // Fall back to lookup by namespaced key
                                enchantment = Enchantment.getByKey(
                                    NamespacedKey.fromString(enchantName.toLowerCase()));
                            }
                            if (enchantment != null) {
                                // A missing or non-numeric level defaults to 1, and the true flag
                                // lets levels above the enchantment's normal maximum through.
                                meta.addEnchant(enchantment, enchantSection.getInt(enchantName, 1), true);
                            }
                        } catch (Exception e) {
                            // Skip invalid enchantments
                        }
                    }
                    // Writing the edited meta back is what attaches the enchantments to the item.
                    item.setItemMeta(meta);
                }
            }

            return item;
        } catch (Exception e) {
            // Any other failure while reading the section yields no item rather than aborting the
            // whole equipment load.
            return null;
        }
    }
}
