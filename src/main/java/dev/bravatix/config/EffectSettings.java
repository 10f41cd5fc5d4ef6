/*
 * Holds the checkpoint particle and sound settings, checked with the same bounds as a cue's sound
 * and particle fields, without any title.
 */
package dev.bravatix.config;

import java.util.Objects;

public record EffectSettings(
        boolean particlesEnabled,
        String particleType,
        int particleCount,
        boolean soundEnabled,
        String soundType,
        float soundVolume,
        float soundPitch
) {

    /**
     * Type names only have to be non-blank; whether they name a real particle or sound is not
     * checked here. The count runs from 0 to 1000, the pitch from 0.0 to 2.0, and the volume may
     * be any finite non-negative value.
     */
    public EffectSettings {
        Objects.requireNonNull(particleType, "particleType");
        if (particleType.isBlank()) {
            throw new IllegalArgumentException("particleType must not be blank");
        }
        Objects.requireNonNull(soundType, "soundType");
        if (soundType.isBlank()) {
            throw new IllegalArgumentException("soundType must not be blank");
        }
        if (particleCount < 0 || particleCount > 1_000) {
            throw new IllegalArgumentException("particleCount must be between 0 and 1000");
        }
        if (!Float.isFinite(soundVolume) || soundVolume < 0.0F) {
            throw new IllegalArgumentException("soundVolume must be finite and non-negative");
        }
        if (!Float.isFinite(soundPitch) || soundPitch < 0.0F || soundPitch > 2.0F) {
            throw new IllegalArgumentException("soundPitch must be between 0.0 and 2.0");
        }
    }
}
