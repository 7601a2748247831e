// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit;

/** Names a world to create or load (from the world container folder). */
public class WorldCreator {
    private final String name;

    public WorldCreator(String name) { this.name = name; }
    public String name() { return name; }
}
