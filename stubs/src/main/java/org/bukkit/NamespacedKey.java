// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit;

import java.util.Locale;
import org.bukkit.plugin.Plugin;

/** A namespaced identifier "namespace:key" (lower-case letters, digits, '.', '_', '-'; the key also '/'). */
public final class NamespacedKey {
    public static final String MINECRAFT = "minecraft";
    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        if (!validNamespace(namespace) || !validKey(key)) {
            throw new IllegalArgumentException("Invalid key: " + namespace + ":" + key);
        }
        this.namespace = namespace;
        this.key = key;
    }

    public NamespacedKey(Plugin plugin, String key) { this(plugin.getName().toLowerCase(Locale.ROOT), key); }
    private static boolean validNamespace(String s) { return s != null && s.matches("[a-z0-9._-]+"); }
    private static boolean validKey(String s) { return s != null && s.matches("[a-z0-9/._-]+"); }
    public String getNamespace() { return namespace; }
    public String getKey() { return key; }
    public static NamespacedKey minecraft(String key) { return new NamespacedKey(MINECRAFT, key); }

    /** "ns:key", ":key" or "key" (namespace minecraft); null when not valid. */
    public static NamespacedKey fromString(String text) {
        if (text == null) {
            return null;
        }
        String[] parts = text.split(":", -1);
        String namespace = parts.length == 2 && !parts[0].isEmpty() ? parts[0] : MINECRAFT;
        String key = parts[parts.length - 1];
        return parts.length <= 2 && validNamespace(namespace) && validKey(key) ? new NamespacedKey(namespace, key) : null;
    }

    public boolean equals(Object o) { return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key); }
    public int hashCode() { return toString().hashCode(); }
    public String toString() { return namespace + ":" + key; }
}
