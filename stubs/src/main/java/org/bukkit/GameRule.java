// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit;

/** A named world rule with a value of type T. */
public final class GameRule<T> {
    public static final GameRule<Boolean> DO_DAYLIGHT_CYCLE = new GameRule<>("doDaylightCycle");
    public static final GameRule<Boolean> DO_MOB_SPAWNING = new GameRule<>("doMobSpawning");
    public static final GameRule<Boolean> DO_WEATHER_CYCLE = new GameRule<>("doWeatherCycle");
    public static final GameRule<Boolean> KEEP_INVENTORY = new GameRule<>("keepInventory");
    public static final GameRule<Boolean> MOB_GRIEFING = new GameRule<>("mobGriefing");

    private final String name;

    private GameRule(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}
