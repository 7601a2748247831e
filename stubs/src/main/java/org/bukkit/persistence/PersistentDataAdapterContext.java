// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.persistence;

/** Handed to data types while they convert values. */
public interface PersistentDataAdapterContext {
}
