// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.entity;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

import java.util.Locale;

/** Entity kinds. A constant without an argument is a living mob that can be spawned. */
public enum EntityType implements Keyed {
    ZOMBIE, HUSK, DROWNED, ZOMBIE_VILLAGER, SKELETON, STRAY, BOGGED, WITHER_SKELETON, SPIDER, CAVE_SPIDER, CREEPER,
    ENDERMAN, WITCH, BLAZE, GHAST, SLIME, MAGMA_CUBE, PHANTOM, SILVERFISH, ENDERMITE, GUARDIAN, ELDER_GUARDIAN,
    SHULKER, VEX, VINDICATOR, EVOKER, PILLAGER, RAVAGER, PIGLIN, PIGLIN_BRUTE, ZOMBIFIED_PIGLIN, HOGLIN, ZOGLIN,
    BREEZE, WARDEN, WITHER, ENDER_DRAGON, IRON_GOLEM, SNOW_GOLEM, WOLF, CAT, COW, PIG, SHEEP, CHICKEN, HORSE,
    VILLAGER, BAT, ARMOR_STAND,
    PLAYER(K.PLAYER), ITEM(K.FIXED), FALLING_BLOCK(K.FIXED), LIGHTNING_BOLT(K.FIXED), UNKNOWN(K.FIXED),
    EXPERIENCE_ORB(K.THING), TNT(K.THING), ARROW(K.SHOT), SPECTRAL_ARROW(K.SHOT), SNOWBALL(K.SHOT), EGG(K.SHOT),
    FIREBALL(K.SHOT), SMALL_FIREBALL(K.SHOT), ENDER_PEARL(K.SHOT), FIREWORK_ROCKET(K.SHOT), TRIDENT(K.SHOT),
    WIND_CHARGE(K.SHOT), POTION(K.SHOT);

    /** Kinds: a spawnable mob (the default), a player, a fixed thing, a spawnable thing, a projectile. */
    private interface K {
        int MOB = 0, PLAYER = 1, FIXED = 2, THING = 3, SHOT = 4;
    }

    private final int kind;

    EntityType() {
        this(K.MOB);
    }

    EntityType(int kind) {
        this.kind = kind;
    }

    public boolean isAlive() { return kind <= K.PLAYER; }
    public boolean isSpawnable() { return kind != K.PLAYER && kind != K.FIXED; }
    /** Stand-in: thrown or shot entities. */
    public boolean isProjectile() { return kind == K.SHOT; }

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
