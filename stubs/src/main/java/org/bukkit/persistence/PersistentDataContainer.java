// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.persistence;

import org.bukkit.NamespacedKey;

/** Values stored by key on an item, block or entity. */
public interface PersistentDataContainer {
    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);
    /** True when a value of this type's primitive is stored under the key. */
    <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);
    /** The value, or null; throws IllegalArgumentException when the stored value has another type. */
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);
    void remove(NamespacedKey key);
}
