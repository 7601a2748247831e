// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.configuration;

import java.util.Map;

/** The root section of a configuration, with an optional configuration of defaults behind it. */
public class MemoryConfiguration extends MemorySection {
    private MemoryConfiguration defaults;

    public MemoryConfiguration() { }

    public void addDefault(String path, Object value) {
        if (defaults == null) {
            defaults = new MemoryConfiguration();
        }
        defaults.set(path, value);
    }

    public void addDefaults(Map<String, Object> values) { values.forEach(this::addDefault); }
    public void setDefaults(MemoryConfiguration defaults) { this.defaults = defaults; }
    public MemoryConfiguration getDefaults() { return defaults; }
}
