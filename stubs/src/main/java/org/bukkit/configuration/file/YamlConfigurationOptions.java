// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.configuration.file;

import java.util.List;

/** Save options: copy the defaults into the saved text, and a header written as comment lines. */
public class YamlConfigurationOptions {
    private boolean copyDefaults;
    private List<String> header = List.of();

    public boolean copyDefaults() { return copyDefaults; }

    public YamlConfigurationOptions copyDefaults(boolean value) {
        copyDefaults = value;
        return this;
    }

    public List<String> getHeader() { return header; }

    public YamlConfigurationOptions setHeader(List<String> lines) {
        header = lines == null ? List.of() : List.copyOf(lines);
        return this;
    }

    public YamlConfigurationOptions header(String text) { return setHeader(text == null ? null : List.of(text.split("\n", -1))); }
}
