/*
 * Holds one entry of a spawner's mob list: the mob kind, its identifier, how many to spawn and the
 * percent chance the entry fires. load reads these from a section, with defaults VANILLA, count 1
 * and chance 100.0, and returns null on any failure so the caller can skip the entry. Equipment
 * found in the config or passed to setEquipment is never kept. Each occurrence logs a warning, and
 * a shared static flag limits the admin notice to one until resetEquipmentWarning clears it.
 */
package com.welnovia.instanceddungeons.spawner;

import com.welnovia.instanceddungeons.InstancedDungeonsPlugin;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Represents a pool of mobs that can spawn.
 */
public class MobPool {

    private final MobType type;
    private final String mobId;
    private final int count;
    private final double chance;
    private MobEquipment equipment;
    /**
     * Shared by all pools. Once set, later equipment detections still log a warning but no longer
     * notify admins.
     */
    private static boolean equipmentWarned;

    private static final String PRO_EQUIPMENT_WARNING =
            "Mob equipment is an InstancedDungeons Pro feature. Free detected equipment for mob '%s' and ignored it. The mob will spawn without configured equipment.";
    private static final String PRO_UPGRADE_MESSAGE =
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
        if (equipment != null) {
            getLogger().warning(String.format(PRO_EQUIPMENT_WARNING, mobId));
            notifyProUpgrade();
        }
        // The field is cleared whatever was passed, so getEquipment stays null.
        this.equipment = null;
    }

    public static void resetEquipmentWarning() {
        equipmentWarned = false;
    }

    /**
     * Loads a MobPool from a configuration section.
     */
    public static MobPool load(ConfigurationSection config) {
        try {
            // The type string is upper-cased before the enum lookup. An unknown type throws and
            // lands in the catch below, so the whole entry is dropped.
            MobType type = MobType.valueOf(config.getString("type", "VANILLA").toUpperCase());
            // mob-id has no default and may be null here.
            String mobId = config.getString("mob-id");
            int count = config.getInt("count", 1);
            double chance = config.getDouble("chance", 100.0);

            MobPool pool = new MobPool(type, mobId, count, chance);

            // Equipment is a Pro feature. Detect it for the notice, but keep runtime support absent.
            if (config.contains("equipment")) {
                getLogger().warning(String.format(PRO_EQUIPMENT_WARNING, mobId));
                notifyProUpgrade();
            }

            return pool;
        } catch (Exception e) {
            getLogger().log(Level.WARNING, "Failed to load a mob pool entry. This mob pool will be skipped.", e);
            return null;
        }
    }

    private static Logger getLogger() {
        InstancedDungeonsPlugin plugin = InstancedDungeonsPlugin.getInstance();
        // Falls back to a JDK logger named after this class when the plugin instance is null.
        return plugin != null ? plugin.getLogger() : Logger.getLogger(MobPool.class.getName());
    }

    private static void notifyProUpgrade() {
        if (equipmentWarned) {
            return;
        }

        // The flag is set before the plugin lookup, so the notice is attempted once even if the
        // plugin instance is null at that moment.
        equipmentWarned = true;
        InstancedDungeonsPlugin plugin = InstancedDungeonsPlugin.getInstance();
        if (plugin != null) {
            plugin.notifyAdminsProUpgrade(PRO_UPGRADE_MESSAGE);
        }
    }

    /**
     * Enum representing mob types.
     */
    public enum MobType {
        /**
         * load upper-cases the configured type, so 'mythic' selects MYTHIC; any other name makes
         * MobPool.load return null.
         */
        VANILLA,
        MYTHIC
    }
}
