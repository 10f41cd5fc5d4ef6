/*
 * Holds the action-bar HUD settings. The update interval must be 1 to 100 ticks inclusive, so the
 * default of 2 passes and 0 is rejected, and the format string must be non-blank.
 */
package dev.bravatix.config;

import java.util.Objects;

public record HudSettings(boolean enabled, int updateIntervalTicks,
                          boolean clearOnEnd, String actionBarFormat) {

    public HudSettings {
        if (updateIntervalTicks < 1 || updateIntervalTicks > 100) {
            throw new IllegalArgumentException(
                    "updateIntervalTicks must be between 1 and 100");
        }
        Objects.requireNonNull(actionBarFormat, "actionBarFormat");
        if (actionBarFormat.isBlank()) {
            throw new IllegalArgumentException("actionBarFormat must not be blank");
        }
    }
}
