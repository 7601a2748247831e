// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit;

import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;

import java.util.Locale;

/** Particle kinds; a particle with data names the class of that data. Particles are visuals: nothing draws them. */
public enum Particle implements Keyed {
    ANGRY_VILLAGER, BLOCK(BlockData.class), CAMPFIRE_COSY_SMOKE, CLOUD, CRIMSON_SPORE, CRIT, DRAGON_BREATH,
    DUST(Particle.DustOptions.class), DUST_COLOR_TRANSITION(Particle.DustTransition.class), ENCHANT, END_ROD,
    EXPLOSION, FALLING_DUST(BlockData.class), FLAME, GLOW, HAPPY_VILLAGER, HEART, ITEM(ItemStack.class), NOTE,
    PORTAL, SMOKE, SOUL_FIRE_FLAME, TOTEM_OF_UNDYING, WITCH;

    private final Class<?> dataType;

    Particle() {
        this(Void.class);
    }

    Particle(Class<?> dataType) {
        this.dataType = dataType;
    }

    public Class<?> getDataType() { return dataType; }

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    /** Colour and size of a dust particle. */
    public static class DustOptions {
        public DustOptions(Color color, float size) {
        }
    }

    /** Dust that fades from one colour to another. */
    public static class DustTransition extends DustOptions {
        public DustTransition(Color fromColor, Color toColor, float size) {
            super(fromColor, size);
        }
    }
}
