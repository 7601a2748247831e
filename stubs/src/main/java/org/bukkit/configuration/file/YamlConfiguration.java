// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import standin.StandInServer;

/**
 * A configuration in YAML (parsed and written by SnakeYAML). Loading keeps the comments: the first
 * comment block, when a blank line follows it, becomes the header; the others stay with their keys
 * (by path) and at the end, and saving writes them back.
 */
public class YamlConfiguration extends FileConfiguration {
    /** The loaded key and value nodes by path, holding their comments. */
    private final Map<String, NodeTuple> commented = new HashMap<>();
    private List<CommentLine> endComments;

    public YamlConfiguration() { }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object data;
        Node root;
        try {
            data = new Yaml().load(contents);
            LoaderOptions loading = new LoaderOptions();
            loading.setProcessComments(true);
            root = new Yaml(loading).compose(new StringReader(contents));
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        if (data != null && !(data instanceof Map)) {
            throw new InvalidConfigurationException("The top level of the YAML text is not a map");
        }
        map.clear();
        commented.clear();
        endComments = root == null ? null : root.getEndComments();
        // Maps are stored as sections even when they carry a "==" type key; Bukkit's loader turns
        // such maps into ConfigurationSerializable objects instead.
        if (data != null) {
            ((Map<?, ?>) data).forEach((key, value) -> set(String.valueOf(key), value));
            List<NodeTuple> top = ((MappingNode) root).getValue();
            List<CommentLine> first = top.isEmpty() ? null : top.get(0).getKeyNode().getBlockComments();
            int blank = first == null ? -1
                    : first.stream().map(CommentLine::getCommentType).toList().indexOf(CommentType.BLANK_LINE);
            if (blank >= 0) {
                options().setHeader(first.subList(0, blank).stream().map(c -> c.getValue().replaceFirst("^ ", "")).toList());
                top.get(0).getKeyNode().setBlockComments(first.subList(blank + 1, first.size()));
            }
            readComments(root, "");
        }
    }

    private void readComments(Node node, String prefix) {
        if (node instanceof MappingNode mapping) {
            for (NodeTuple tuple : mapping.getValue()) {
                if (tuple.getKeyNode() instanceof ScalarNode key) {
                    commented.put(prefix + key.getValue(), tuple);
                    readComments(tuple.getValueNode(), prefix + key.getValue() + ".");
                }
            }
        }
    }

    /** Gives the represented nodes the comments loaded for their paths. */
    private void writeComments(Node node, String prefix) {
        if (node instanceof MappingNode mapping) {
            for (NodeTuple tuple : mapping.getValue()) {
                String path = prefix + ((ScalarNode) tuple.getKeyNode()).getValue();
                NodeTuple loaded = commented.get(path);
                if (loaded != null) {
                    tuple.getKeyNode().setBlockComments(loaded.getKeyNode().getBlockComments());
                    tuple.getKeyNode().setInLineComments(loaded.getKeyNode().getInLineComments());
                    tuple.getValueNode().setInLineComments(loaded.getValueNode().getInLineComments());
                }
                writeComments(tuple.getValueNode(), path + ".");
            }
        }
    }

    @Override
    public String saveToString() {
        // With copyDefaults on, saving copies the missing default values into this configuration
        // itself, so they stay set afterwards; in Bukkit, saving leaves the stored values
        // unchanged.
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
        dump.setProcessComments(true);
        StringWriter text = new StringWriter();
        for (String line : options().getHeader()) {
            text.append(line.isEmpty() ? "#" : "# " + line).append('\n');
        }
        if (!map.isEmpty()) {
            text.append(options().getHeader().isEmpty() ? "" : "\n");
            Yaml yaml = new Yaml(dump);
            Node root = yaml.represent(plain(this));
            writeComments(root, "");
            root.setEndComments(endComments);
            yaml.serialize(root, text);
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
            return new ArrayList<>(list.stream().map(YamlConfiguration::plain).toList()); // fresh: no anchors
        }
        if (value instanceof Enum<?> constant) {
            return constant.name();
        }
        // Any value other than a section, map, collection, enum, string, number or boolean is
        // written as its toString(); Bukkit writes ConfigurationSerializable values as maps with a
        // "==" type key.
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
