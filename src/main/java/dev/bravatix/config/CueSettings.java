/*
 * Holds the sound, particle and title settings for one cosmetic cue, and rejects invalid values at
 * construction so that a bad cue fails the configuration load.
 */
package dev.bravatix.config;

import java.util.Objects;

public record CueSettings(
        boolean enabled,
        boolean soundEnabled,
        String soundType,
        float soundVolume,
        float soundPitch,
        boolean particlesEnabled,
        String particleType,
        int particleCount,
        boolean titleEnabled,
        String title,
        String subtitle,
        int fadeInTicks,
        int stayTicks,
        int fadeOutTicks
) {

    /**
     * The title and subtitle may be empty but not null, which fits the empty defaults that
     * ConfigManager supplies. Pitch is capped at 2.0, while volume only has to be finite and
     * non-negative. For example, volume 0.8 with pitch 1.0 passes, but pitch 2.5 or a NaN volume
     * throws.
     */
    public CueSettings {
        Objects.requireNonNull(soundType, "soundType");
        if (soundType.isBlank()) {
            throw new IllegalArgumentException("soundType must not be blank");
        }
        Objects.requireNonNull(particleType, "particleType");
        if (particleType.isBlank()) {
            throw new IllegalArgumentException("particleType must not be blank");
        }
        Objects.requireNonNull(title, "title");
        Objects.requireNonNull(subtitle, "subtitle");
        if (!Float.isFinite(soundVolume) || soundVolume < 0.0F) {
            throw new IllegalArgumentException("soundVolume must be finite and non-negative");
        }
        if (!Float.isFinite(soundPitch) || soundPitch < 0.0F || soundPitch > 2.0F) {
            throw new IllegalArgumentException("soundPitch must be between 0.0 and 2.0");
        }
        // Counts from 0 through 1000 inclusive are accepted.
        if (particleCount < 0 || particleCount > 1_000) {
            throw new IllegalArgumentException("particleCount must be between 0 and 1000");
        }
        if (fadeInTicks < 0 || stayTicks < 0 || fadeOutTicks < 0) {
            throw new IllegalArgumentException("title timings must not be negative");
        }
    }
}
