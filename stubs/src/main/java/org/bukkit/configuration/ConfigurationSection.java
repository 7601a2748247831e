// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** A tree of values addressed by dotted paths ("a.b.c"); nested maps are sections. */
public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);
    Map<String, Object> getValues(boolean deep);
    boolean contains(String path);
    boolean isSet(String path);
    Object get(String path);
    Object get(String path, Object def);
    void set(String path, Object value);
    ConfigurationSection createSection(String path);
    ConfigurationSection getConfigurationSection(String path);
    String getString(String path);
    String getString(String path, String def);
    int getInt(String path);
    int getInt(String path, int def);
    long getLong(String path, long def);
    double getDouble(String path);
    double getDouble(String path, double def);
    boolean getBoolean(String path);
    boolean getBoolean(String path, boolean def);
    List<?> getList(String path);
    List<String> getStringList(String path);
    List<Map<?, ?>> getMapList(String path);
    boolean isBoolean(String path);
    boolean isConfigurationSection(String path);
}
