// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit;

import org.bukkit.enchantments.Enchantment;
import standin.StandInRegistry;

/** Keyed values of one kind, found by key. */
public interface Registry<T extends Keyed> {
    Registry<Sound> SOUNDS = new StandInRegistry<>(Sound.class);
    Registry<Enchantment> ENCHANTMENT = new StandInRegistry<>(Enchantment.class);

    /** The value of this key, or null. */
    T get(NamespacedKey key);

    /** The key of a registered value, or null. */
    NamespacedKey getKey(T value);
}
