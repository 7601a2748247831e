/*
 * Turns a configured sound name into a Bukkit Sound by building spelling variants and looking each
 * one up in the sound registry until one is found. resolve drives the lookup, buildCandidates and
 * addSeparatorCandidates produce the variants in trial order, and toKey turns each variant into a
 * NamespacedKey.
 */
package com.welnovia.instanceddungeons.util;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;

public final class SoundResolver {

    private SoundResolver() {
    }

    /**
     * Returns null for null, blank or "NONE" input and when no variant is registered. Otherwise
     * the first registered variant in candidate order is returned.
     */
    public static Sound resolve(String rawSound) {
        if (rawSound == null || rawSound.isBlank() || rawSound.equalsIgnoreCase("NONE")) {
            return null;
        }

        for (String candidate : buildCandidates(rawSound)) {
            NamespacedKey key = toKey(candidate);
            // A variant that makes no valid key is skipped, so the search goes on to the next
            // variant.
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

    private static Set<String> buildCandidates(String rawSound) {
        Set<String> candidates = new LinkedHashSet<>();
        String normalized = rawSound.trim().toLowerCase(Locale.ROOT);
        candidates.add(normalized);

        if (!normalized.contains(":")) {
            candidates.add("minecraft:" + normalized);
        }

        // Only unnamespaced names with underscores get dot variants. With n parts there are
        // 2^(n-1) joinings: "block_note_block_bell" gives 8, starting with
        // "block.note.block.bell". Each joining is added bare and with the minecraft prefix, and
        // the set drops the all-underscore joining because it repeats the first candidate.
        if (normalized.contains("_") && !normalized.contains(":")) {
            String[] parts = normalized.split("_");
            addSeparatorCandidates(candidates, parts, 1, parts[0]);
        }

        return candidates;
    }

    // Adds every combination of '.' and '_' between the parts, with and without the minecraft namespace.
    private static void addSeparatorCandidates(Set<String> candidates, String[] parts, int index, String current) {
        if (index >= parts.length) {
            candidates.add(current);
            candidates.add("minecraft:" + current);
            return;
        }

        addSeparatorCandidates(candidates, parts, index + 1, current + "." + parts[index]);
        addSeparatorCandidates(candidates, parts, index + 1, current + "_" + parts[index]);
    }

    /**
     * A string with a colon is parsed as namespace:key, and any other string is placed in the
     * minecraft namespace. An invalid string ends as null instead of throwing.
     */
    private static NamespacedKey toKey(String value) {
        try {
            if (value.contains(":")) {
                return NamespacedKey.fromString(value);
            }
            return NamespacedKey.minecraft(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
