/*
 * Turns a configured sound name into a Sound. It tries a sequence of registry keys in order and
 * returns the first one the sound registry knows. candidateKeys builds the ordered candidate set,
 * addVariants expands names joined by underscores, and toKey turns each candidate into a
 * NamespacedKey or null so bad candidates are skipped.
 */
package com.welnovia.instanceddungeons.registry;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;

/**
 * Resolves sound names from config into Bukkit {@link Sound} entries.
 * Tries the lowercased name, its minecraft-namespaced form, then every variant with
 * underscores turned into dots (e.g. ui_button_click → ui.button.click).
 */
public final class SoundParser {

    private SoundParser() {
    }

    /**
     * @return the resolved sound, or {@code null} when the input is blank, NONE or unrecognized.
     */
    public static Sound parseSound(String soundName) {
        // NONE is matched ignoring case and means no sound.
        if (soundName == null || soundName.isBlank() || soundName.equalsIgnoreCase("NONE")) {
            return null;
        }

        for (String candidate : candidateKeys(soundName)) {
            NamespacedKey key = toKey(candidate);
            if (key == null) {
                continue;
            }

            Sound sound = Registry.SOUNDS.get(key);
            if (sound != null) {
                return sound;
            }
        }

        return null;
    }

    private static Set<String> candidateKeys(String soundName) {
        // A LinkedHashSet keeps the order in which candidates are tried and drops duplicates.
        Set<String> candidates = new LinkedHashSet<>();
        String trimmed = soundName.trim();
        String lower = trimmed.toLowerCase(Locale.ROOT);

        candidates.add(lower);
        if (!lower.contains(":")) {
            candidates.add("minecraft:" + lower);
        }

        // Names that already have a namespace are not expanded.
        if (lower.contains("_") && !lower.contains(":")) {
            String[] parts = lower.split("_");
            // For ui_button_click this adds ui.button.click, ui.button_click, ui_button.click and
            // ui_button_click, each also with the minecraft: prefix. A name with n parts gives
            // 2^(n-1) variants.
            addVariants(candidates, parts, 1, parts[0]);
        }

        return candidates;
    }

    private static void addVariants(Set<String> out, String[] parts, int index, String prefix) {
        if (index >= parts.length) {
            out.add(prefix);
            out.add("minecraft:" + prefix);
            return;
        }

        // The dot form is recursed into first, so variants with more dots are tried before ones
        // with more underscores.
        addVariants(out, parts, index + 1, prefix + "." + parts[index]);
        addVariants(out, parts, index + 1, prefix + "_" + parts[index]);
    }

    private static NamespacedKey toKey(String candidate) {
        try {
            if (candidate.contains(":")) {
                return NamespacedKey.fromString(candidate);
            }

            return NamespacedKey.minecraft(candidate);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
