package com.welnovia.instanceddungeons.registry;

import java.util.Locale;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.EntityType;

/**
 * Resolves a configured entity identifier to an {@link EntityType}.
 * Accepts {@code MINECRAFT:PIG}, {@code minecraft:pig}, {@code pig},
 * {@code PIG} and dashed forms.
 */
public final class EntityTypeParser {

    private EntityTypeParser() {
    }

    /**
     * @return the matching {@link EntityType}, or {@code null} when the id is blank or unknown.
     */
    public static EntityType parseEntityType(String id) {
        if (id == null || id.isBlank()) {
            return null;
        }

        String trimmed = id.trim();
        String enumName = trimmed;
        // The namespace is dropped for the enum lookup, so any prefix before the colon resolves by
        // the part after it.
        if (trimmed.contains(":")) {
            enumName = trimmed.substring(trimmed.indexOf(':') + 1);
        }

        try {
            // Dashes become underscores, so "zombie-villager" gives ZOMBIE_VILLAGER.
            return EntityType.valueOf(enumName.replace('-', '_').toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            // Fall back to matching by namespaced key.
        }

        NamespacedKey key = NamespacedKey.fromString(trimmed.toLowerCase(Locale.ROOT));
        // Only reached when a bare name did not parse as a key. Such names get the minecraft
        // namespace.
        if (key == null && !trimmed.contains(":")) {
            key = NamespacedKey.minecraft(trimmed.toLowerCase(Locale.ROOT));
        }
        if (key == null) {
            return null;
        }

        for (EntityType type : EntityType.values()) {
            if (key.equals(type.getKey())) {
                return type;
            }
        }
        return null;
    }
}
