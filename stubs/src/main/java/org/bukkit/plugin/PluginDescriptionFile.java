// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.Yaml;

/** The contents of a plug-in's plugin.yml (name, version, main, api-version, commands, permissions). */
public final class PluginDescriptionFile {
    private final Map<?, ?> map;

    public PluginDescriptionFile(InputStream stream) {
        // Only name and main are required here, and a bad file gives IllegalArgumentException;
        // Bukkit also requires version and throws its checked InvalidDescriptionException.
        if (!(new Yaml().load(stream) instanceof Map<?, ?> data) || data.get("name") == null || data.get("main") == null) {
            throw new IllegalArgumentException("plugin.yml needs at least 'name' and 'main'");
        }
        this.map = data;
    }

    public PluginDescriptionFile(String name, String version, String mainClass) {
        this.map = Map.of("name", name, "version", version, "main", mainClass);
    }

    private String string(String key) {
        Object value = map.get(key);
        return value == null ? null : value.toString();
    }

    public String getName() { return string("name"); }
    public String getVersion() { return string("version"); }
    public String getMain() { return string("main"); }
    public String getAPIVersion() { return string("api-version"); }
    public String getFullName() { return getName() + " v" + getVersion(); }

    /** Command name to its properties (description, usage, permission, aliases). */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        if (map.get("commands") instanceof Map<?, ?> commands) {
            commands.forEach((name, props) -> out.put(String.valueOf(name), props instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of()));
        }
        return out;
    }

    /** The declared permissions; a missing default is OP. */
    public List<Permission> getPermissions() {
        List<Permission> out = new ArrayList<>();
        if (map.get("permissions") instanceof Map<?, ?> permissions) {
            permissions.forEach((name, props) -> {
                Map<?, ?> p = props instanceof Map<?, ?> m ? m : Map.of();
                Object def = p.get("default");
                // Children of a permission are not read here, unlike Bukkit, which loads them as
                // well.
                out.add(new Permission(String.valueOf(name), p.get("description") == null ? null : p.get("description").toString(),
                        def == null ? null : PermissionDefault.getByName(def.toString())));
            });
        }
        return out;
    }
}
