// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package standin;

import org.bukkit.NamespacedKey;
import org.bukkit.Sound;

/** A sound event of the minecraft namespace. */
public final class StandInSound implements Sound {
    private final NamespacedKey key;

    public StandInSound(String key) {
        this.key = NamespacedKey.minecraft(key);
    }

    @Override
    public NamespacedKey getKey() { return key; }

    @Override
    public String toString() { return key.getNamespace() + ":" + key.getKey(); }
}
