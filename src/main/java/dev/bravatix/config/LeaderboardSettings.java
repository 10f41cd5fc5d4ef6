/*
 * Holds the leaderboard size, the three hologram text templates and two hologram display flags.
 */
package dev.bravatix.config;

import java.util.Objects;

public record LeaderboardSettings(
        int size,
        boolean hologramsEnabled,
        String hologramTitle,
        String hologramEntry,
        String hologramEmpty,
        boolean textShadow,
        boolean seeThrough
) {

    /**
     * The size range is inclusive, so 1 and 100 pass and the default of 10 is accepted. Each
     * template is checked and reassigned through requireTemplate.
     */
    public LeaderboardSettings {
        if (size < 1 || size > 100) {
            throw new IllegalArgumentException("leaderboard size must be between 1 and 100");
        }
        hologramTitle = requireTemplate(hologramTitle, "hologramTitle");
        hologramEntry = requireTemplate(hologramEntry, "hologramEntry");
        hologramEmpty = requireTemplate(hologramEmpty, "hologramEmpty");
    }

    /**
     * A null value throws NullPointerException with the field name as its message, and a blank
     * value throws IllegalArgumentException.
     */
    private static String requireTemplate(final String value, final String name) {
        Objects.requireNonNull(value, name);
        if (value.isBlank()) {
            throw new IllegalArgumentException(name + " must not be blank");
        }
        return value;
    }
}
