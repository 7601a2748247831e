// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package standin;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

/** A registry of the public constants a type declares of itself (read on first use). */
public final class StandInRegistry<T extends Keyed> implements Registry<T> {
    private final Class<T> type;
    private Map<NamespacedKey, T> values;

    public StandInRegistry(Class<T> type) {
        this.type = type;
    }

    private synchronized Map<NamespacedKey, T> values() {
        if (values == null) {
            values = new LinkedHashMap<>();
            for (Field field : type.getFields()) {
                if (Modifier.isStatic(field.getModifiers()) && type.isAssignableFrom(field.getType())) {
                    try {
                        T value = type.cast(field.get(null));
                        values.put(value.getKey(), value);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return values;
    }

    @Override
    public T get(NamespacedKey key) {
        return key == null ? null : values().get(key);
    }

    @Override
    public NamespacedKey getKey(T value) {
        return value != null && values().containsValue(value) ? value.getKey() : null;
    }
}
