/*
 * Describes one mob entry for a dungeon: its type, id, spawn count and chance, which fromConfig
 * reads with defaults of VANILLA, 1 and 100.0. Configured equipment is never kept. Both fromConfig
 * and setEquipment log a warning naming the mob, and the equipment field stays null. A static flag
 * shared by every instance sends the admin upgrade notice once, until
 * resetFreeEquipmentAdminNotice clears it.
 */
package com.welnovia.instanceddungeons.mob;

import com.welnovia.instanceddungeons.InstancedDungeonsPlugin;
import com.welnovia.instanceddungeons.spawner.MobEquipment;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Represents a mob that can spawn in a dungeon
 */
public class MobPool {
    
    public enum MobType {
        VANILLA,
        MYTHIC
    }

    private final MobType type;
    private final String mobId;
    private final int count;
    private final double chance;
    private MobEquipment equipment;
    /**
     * Shared by all pools. notifyAdminsAboutProEquipmentOnce sets it, and only
     * resetFreeEquipmentAdminNotice clears it.
     */
    private static boolean proEquipmentAdminNoticeSent;
    private static final String PRO_EQUIPMENT_MESSAGE =
        "Mob equipment is an InstancedDungeons Pro feature. Free detected equipment for mob '%s' and ignored it. The mob will spawn without configured equipment.";
    private static final String PRO_EQUIPMENT_ADMIN_NOTICE =
        "&eMob equipment was detected in a Free dungeon config and was ignored. This feature is available in InstancedDungeons Pro.";
    
    public MobPool(MobType type, String mobId, int count, double chance) {
        this.type = type;
        this.mobId = mobId;
        this.count = count;
        this.chance = chance;
    }
    
    public MobType getType() {
        return type;
    }
    
    public String getMobId() {
        return mobId;
    }
    
    public int getCount() {
        return count;
    }
    
    public double getChance() {
        return chance;
    }
    
    public MobEquipment getEquipment() {
        return equipment;
    }
    
    public void setEquipment(MobEquipment equipment) {
        // A non-null value only triggers the warning and the one-time notice. The field is cleared
        // either way, so getEquipment returns null after any call.
        if (equipment != null) {
            getLogger().warning(String.format(PRO_EQUIPMENT_MESSAGE, mobId));
            notifyAdminsAboutProEquipmentOnce();
        }
        this.equipment = null;
    }

    public static void resetFreeEquipmentAdminNotice() {
        proEquipmentAdminNoticeSent = false;
    }
    
    /**
     * Loads a mob pool from a configuration section
     */
    public static MobPool fromConfig(ConfigurationSection config) {
        try {
            String typeStr = config.getString("type", "VANILLA");
            // The string is upper-cased before the lookup, so 'mythic' yields MYTHIC. A name such
            // as 'zombie' makes valueOf throw, and the catch below turns that into a null result.
            MobType type = MobType.valueOf(typeStr.toUpperCase());
            
            // There is no default here, so a missing 'mob-id' gives a null id rather than a
            // failure.
            String mobId = config.getString("mob-id");
            int count = config.getInt("count", 1);
            double chance = config.getDouble("chance", 100.0);
            
            MobPool pool = new MobPool(type, mobId, count, chance);

            // Only the presence of the key is checked. Its contents are never read, so malformed
            // equipment cannot make this entry fail.
            if (config.contains("equipment")) {
                getLogger().warning(String.format(PRO_EQUIPMENT_MESSAGE, mobId));
                notifyAdminsAboutProEquipmentOnce();
            }
            
            return pool;
        } catch (Exception e) {
            getLogger().log(Level.WARNING, "Failed to load a mob pool entry. This mob pool will be skipped.", e);
            return null;
        }
    }

    private static Logger getLogger() {
        InstancedDungeonsPlugin plugin = InstancedDungeonsPlugin.getInstance();
        return plugin != null ? plugin.getLogger() : Logger.getLogger(MobPool.class.getName());
    }

    private static void notifyAdminsAboutProEquipmentOnce() {
        if (proEquipmentAdminNoticeSent) {
            return;
        }
        // The flag is set before the plugin check. If no plugin instance exists, the notice is
        // used up without being sent and stays that way until the flag is reset.
        proEquipmentAdminNoticeSent = true;
        InstancedDungeonsPlugin plugin = InstancedDungeonsPlugin.getInstance();
        if (plugin != null) {
            plugin.notifyAdminsProUpgrade(PRO_EQUIPMENT_ADMIN_NOTICE);
        }
    }
}
