// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package standin;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataAdapterContext;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A persistent data container in memory; {@link #toMap()} / {@link #fromMap(Map)} carry it through YAML. */
public class StandInDataContainer implements PersistentDataContainer, PersistentDataAdapterContext {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        if (key == null || type == null || value == null) {
            throw new IllegalArgumentException("key, type and value must not be null");
        }
        values.put(key, type.toPrimitive(value, this));
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getPrimitiveType().isInstance(values.get(key));
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        if (value == null) {
            return null;
        }
        if (!type.getPrimitiveType().isInstance(value)) {
            throw new IllegalArgumentException("The value under " + key + " is a " + value.getClass().getSimpleName()
                    + ", not a " + type.getPrimitiveType().getSimpleName());
        }
        return type.fromPrimitive(type.getPrimitiveType().cast(value), this);
    }

    @Override
    public void remove(NamespacedKey key) { values.remove(key); }

    public boolean isEmpty() { return values.isEmpty(); }

    public StandInDataContainer copy() {
        StandInDataContainer copy = new StandInDataContainer();
        copy.values.putAll(values);
        return copy;
    }

    /** "namespace:key" -> [primitive class name, value]. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((key, value) -> map.put(key.getNamespace() + ":" + key.getKey(),
                List.of(value.getClass().getSimpleName(), value)));
        return map;
    }

    public static StandInDataContainer fromMap(Map<?, ?> map) {
        StandInDataContainer container = new StandInDataContainer();
        if (map != null) {
            map.forEach((key, entry) -> {
                List<?> pair = (List<?>) entry;
                Object value = pair.get(1);
                container.values.put(NamespacedKey.fromString(String.valueOf(key)), switch (String.valueOf(pair.get(0))) {
                    case "Byte" -> ((Number) value).byteValue();
                    case "Short" -> ((Number) value).shortValue();
                    case "Integer" -> ((Number) value).intValue();
                    case "Long" -> ((Number) value).longValue();
                    case "Float" -> ((Number) value).floatValue();
                    case "Double" -> ((Number) value).doubleValue();
                    // A value whose recorded class is not one of the six number classes comes back
                    // as its String.valueOf text, so a round trip through toMap and fromMap turns
                    // a byte array, an int array or a nested container into a string, unlike the
                    // server, which keeps persistent data with its types through saving and
                    // loading.
                    default -> String.valueOf(value);
                });
            });
        }
        return container;
    }

    @Override
    public boolean equals(Object o) { return o instanceof StandInDataContainer other && values.equals(other.values); }

    @Override
    public int hashCode() { return values.hashCode(); }
}
