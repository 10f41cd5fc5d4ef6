package dev.bravatix.course;

import java.util.Locale;

/**
 * Whether a recovery teleport keeps the player's velocity.
 */
public enum TeleportBehavior {
    RESET_VELOCITY,
    PRESERVE_VELOCITY;

    /**
     * Reads config and command values such as "preserve-velocity" as well as the stored name().
     */
    public static TeleportBehavior parse(String value) {
        if (value == null) {
            throw new IllegalArgumentException("Teleport behavior is missing");
        }
        return valueOf(value.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
    }
}
