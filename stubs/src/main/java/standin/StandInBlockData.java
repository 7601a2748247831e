// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package standin;

import org.bukkit.Material;
import org.bukkit.block.data.AnaloguePowerable;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Powerable;

/** Block data: the material, plus a powered state or a power level for redstone blocks. */
public class StandInBlockData implements BlockData {
    private final Material material;

    StandInBlockData(Material material) {
        this.material = material;
    }

    /** Data of the kind the material carries: {@link Switch} (on/off), {@link Level} (0-15) or plain. */
    public static StandInBlockData of(Material material) {
        String name = material.name();
        if (name.endsWith("WEIGHTED_PRESSURE_PLATE") || material == Material.DAYLIGHT_DETECTOR
                || material == Material.REDSTONE_WIRE || material == Material.TARGET) {
            return new Level(material);
        }
        if (name.endsWith("_BUTTON") || name.endsWith("_DOOR") || name.endsWith("_TRAPDOOR") || name.endsWith("_FENCE_GATE")
                || name.endsWith("_PRESSURE_PLATE") || material == Material.LEVER || material == Material.REPEATER
                || material == Material.COMPARATOR || material == Material.NOTE_BLOCK || material == Material.TRIPWIRE_HOOK
                || material == Material.TRIPWIRE || material == Material.BELL || material == Material.OBSERVER) {
            return new Switch(material);
        }
        return new StandInBlockData(material);
    }

    @Override
    public Material getMaterial() { return material; }

    @Override
    public StandInBlockData clone() {
        try {
            return (StandInBlockData) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** The power as a number: 0/1 for a switch, the level for an analogue block. */
    int power() { return 0; }

    void power(int power) { }

    @Override
    public String toString() { return material.getKey().toString() + "[power=" + power() + "]"; }

    public static final class Switch extends StandInBlockData implements Powerable {
        private boolean powered;

        Switch(Material material) { super(material); }

        public boolean isPowered() { return powered; }
        public void setPowered(boolean powered) { this.powered = powered; }
        int power() { return powered ? 1 : 0; }
        void power(int power) { powered = power > 0; }
    }

    public static final class Level extends StandInBlockData implements AnaloguePowerable {
        private int power;

        Level(Material material) { super(material); }

        public int getPower() { return power; }
        int power() { return power; }
        void power(int power) { setPower(power); }

        public void setPower(int power) {
            if (power < 0 || power > 15) {
                throw new IllegalArgumentException("Power must be between 0 and 15: " + power);
            }
            this.power = power;
        }
    }
}
