// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit;

/** A named world rule with a value type and the value a new world starts with. */
public final class GameRule<T> {
    public static final GameRule<Boolean> ANNOUNCE_ADVANCEMENTS = new GameRule<>("announceAdvancements", Boolean.class, true);
    public static final GameRule<Boolean> DO_DAYLIGHT_CYCLE = new GameRule<>("doDaylightCycle", Boolean.class, true);
    public static final GameRule<Boolean> DO_FIRE_TICK = new GameRule<>("doFireTick", Boolean.class, true);
    public static final GameRule<Boolean> DO_MOB_SPAWNING = new GameRule<>("doMobSpawning", Boolean.class, true);
    public static final GameRule<Boolean> DO_WEATHER_CYCLE = new GameRule<>("doWeatherCycle", Boolean.class, true);
    public static final GameRule<Boolean> KEEP_INVENTORY = new GameRule<>("keepInventory", Boolean.class, false);
    public static final GameRule<Boolean> MOB_GRIEFING = new GameRule<>("mobGriefing", Boolean.class, true);

    private final String name;
    private final Class<T> type;
    private final T defaultValue;

    private GameRule(String name, Class<T> type, T defaultValue) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    public String getName() { return name; }
    public Class<T> getType() { return type; }
    /** Stand-in: the value of this rule in a world that never set it. */
    public T getDefaultValue() { return defaultValue; }

    @Override
    public String toString() { return name; }
}
