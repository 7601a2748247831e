// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A section kept in memory. get(path) falls back to the root's defaults; get(path, def) and the
 * getters with a default return that default instead. Maps that are set become sections; maps
 * inside lists stay maps.
 */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection parent;
    private final String path;

    /** The root: only MemoryConfiguration is one. */
    protected MemorySection() {
        this.parent = null;
        this.path = "";
    }

    protected MemorySection(MemorySection parent, String key) {
        this.parent = parent;
        this.path = parent.path.isEmpty() ? key : parent.path + "." + key;
    }

    public MemoryConfiguration getRoot() { return parent == null ? (MemoryConfiguration) this : parent.getRoot(); }
    /**
     * getKeys here, like getValues below, never includes keys that exist only in the defaults;
     * Bukkit adds the defaults' keys and values when the root's copyDefaults option is on.
     */
    public Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(getValues(deep).keySet()); }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        collect(out, "", deep);
        return out;
    }

    private void collect(Map<String, Object> out, String prefix, boolean deep) {
        map.forEach((key, value) -> {
            out.put(prefix + key, value);
            if (deep && value instanceof MemorySection section) {
                section.collect(out, prefix + key + ".", true);
            }
        });
    }

    public boolean contains(String path) { return get(path) != null; }
    /**
     * isSet ignores the copyDefaults option here; in Bukkit, with that option on, a path found
     * only in the defaults also counts as set.
     */
    public boolean isSet(String path) { return get(path, null) != null; }

    @Override
    public Object get(String path) {
        MemoryConfiguration defaults = getRoot().getDefaults();
        return get(path, defaults == null ? null : defaults.get(this.path.isEmpty() ? path : this.path + "." + path));
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) {
            return this;
        }
        // Paths always split at '.', here and in set; Bukkit splits them at the separator set in
        // the root's options.
        int dot = path.indexOf('.');
        if (dot < 0) {
            Object value = map.get(path);
            return value != null ? value : def;
        }
        return map.get(path.substring(0, dot)) instanceof MemorySection child ? child.get(path.substring(dot + 1), def) : def;
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String key = path.substring(0, dot);
            if (!(map.get(key) instanceof MemorySection)) {
                if (value == null) {
                    return;
                }
                map.put(key, new MemorySection(this, key));
            }
            ((MemorySection) map.get(key)).set(path.substring(dot + 1), value);
            return;
        }
        if (value instanceof ConfigurationSection section) {
            value = section.getValues(false);
        }
        if (value == null) {
            map.remove(path);
        } else if (value instanceof Map<?, ?> values) {
            MemorySection section = new MemorySection(this, path);
            values.forEach((key, child) -> section.set(String.valueOf(key), child));
            map.put(path, section);
        } else {
            map.put(path, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        set(path, Map.of());
        return (ConfigurationSection) get(path, null);
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public String getString(String path) { return string(get(path), null); }
    public String getString(String path, String def) { return string(get(path, def), def); }

    private static String string(Object value, String def) {
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    public int getInt(String path) { return get(path) instanceof Number n ? n.intValue() : 0; }
    public int getInt(String path, int def) { return get(path, def) instanceof Number n ? n.intValue() : def; }
    public long getLong(String path, long def) { return get(path, def) instanceof Number n ? n.longValue() : def; }
    public double getDouble(String path) { return get(path) instanceof Number n ? n.doubleValue() : 0.0; }
    public double getDouble(String path, double def) { return get(path, def) instanceof Number n ? n.doubleValue() : def; }
    public boolean getBoolean(String path) { return get(path) instanceof Boolean b && b; }
    public boolean getBoolean(String path, boolean def) { return get(path, def) instanceof Boolean b ? b : def; }
    public List<?> getList(String path) { return get(path) instanceof List<?> list ? list : null; }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (getList(path) instanceof List<?> list) {
            for (Object value : list) {
                if (value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Character) {
                    out.add(value.toString());
                }
            }
        }
        return out;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        if (getList(path) instanceof List<?> list) {
            for (Object value : list) {
                if (value instanceof Map<?, ?> entry) {
                    out.add(entry);
                }
            }
        }
        return out;
    }

    public boolean isBoolean(String path) { return get(path) instanceof Boolean; }
    public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }
}
