package com.welnovia.instanceddungeons.config;

/**
 * One timer alert of a dungeon (timer-alerts.* in config.yml): whether it is played, and its sound.
 */
public class StartResult {
    private final boolean enabled;
    private final String sound;

    public StartResult(boolean enabled, String sound) {
        this.enabled = enabled;
        this.sound = sound;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getSound() {
        return sound;
    }
}
