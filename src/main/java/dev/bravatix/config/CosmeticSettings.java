/*
 * Groups the HUD settings with the start, finish and fail cues, and rejects a null in any of the
 * four at construction.
 */
package dev.bravatix.config;

import java.util.Objects;

public record CosmeticSettings(
        HudSettings hud,
        CueSettings start,
        CueSettings finish,
        CueSettings fail
) {

    public CosmeticSettings {
        Objects.requireNonNull(hud, "hud");
        Objects.requireNonNull(start, "start");
        Objects.requireNonNull(finish, "finish");
        Objects.requireNonNull(fail, "fail");
    }
}
