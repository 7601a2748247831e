// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;
import standin.StandInServer;

/** A configuration in YAML (parsed and written by SnakeYAML). */
public class YamlConfiguration extends FileConfiguration {
    public YamlConfiguration() { }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object data;
        try {
            data = new Yaml().load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        if (data != null && !(data instanceof Map)) {
            throw new InvalidConfigurationException("The top level of the YAML text is not a map");
        }
        map.clear();
        if (data != null) {
            ((Map<?, ?>) data).forEach((key, value) -> set(String.valueOf(key), value));
        }
    }

    @Override
    public String saveToString() {
        if (options().copyDefaults() && getDefaults() != null) {
            getDefaults().getValues(true).forEach((path, value) -> {
                if (!(value instanceof ConfigurationSection) && !isSet(path)) {
                    set(path, value);
                }
            });
        }
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setSplitLines(false);
        StringBuilder text = new StringBuilder();
        for (String line : options().getHeader()) {
            text.append(line.isEmpty() ? "#" : "# " + line).append('\n');
        }
        if (!map.isEmpty()) {
            text.append(new Yaml(dump).dump(plain(this)));
        }
        return text.toString();
    }

    /** Sections become maps; values SnakeYAML should not tag (enums, UUIDs...) become strings. */
    private static Object plain(Object value) {
        if (value instanceof ConfigurationSection section) {
            value = section.getValues(false);
        }
        if (value instanceof Map<?, ?> values) {
            Map<String, Object> out = new LinkedHashMap<>();
            values.forEach((key, child) -> out.put(String.valueOf(key), plain(child)));
            return out;
        }
        if (value instanceof Collection<?> list) {
            return list.stream().map(YamlConfiguration::plain).toList();
        }
        if (value instanceof Enum<?> constant) {
            return constant.name();
        }
        return value == null || value instanceof String || value instanceof Number || value instanceof Boolean
                ? value : value.toString();
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.exists()) {
            try {
                config.load(file);
            } catch (IOException | InvalidConfigurationException e) {
                StandInServer.logger("Server").log(Level.SEVERE, "Cannot load " + file, e);
            }
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            StandInServer.logger("Server").log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }
}
