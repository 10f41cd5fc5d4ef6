/*
 * Holds the top-level parsed settings and derives the default per-course settings from the global
 * values.
 */
package dev.bravatix.config;

import dev.bravatix.course.CourseSettings;
import dev.bravatix.course.FailBehavior;
import dev.bravatix.course.TeleportBehavior;

import java.util.Objects;

public record PluginConfig(
        LeaderboardSettings leaderboard,
        double defaultFailOffset,
        boolean fallRecoveryEnabled,
        boolean resetTimerOnFail,
        FailBehavior failBehavior,
        boolean preserveTeleportVelocity,
        IntegritySettings integrity,
        EffectSettings checkpointEffects,
        CosmeticSettings cosmetics,
        String timeFormat
) {

    /**
     * The fail offset must be finite and between 1 and 1024 inclusive, so the default of 10.0
     * passes while 0.5 or infinity throws. The nested records have already checked their own
     * ranges, so only their presence is checked here.
     */
    public PluginConfig {
        Objects.requireNonNull(leaderboard, "leaderboard");
        if (!Double.isFinite(defaultFailOffset)
                || defaultFailOffset < 1.0D
                || defaultFailOffset > 1024.0D) {
            throw new IllegalArgumentException(
                    "defaultFailOffset must be finite and between 1 and 1024");
        }
        Objects.requireNonNull(failBehavior, "failBehavior");
        Objects.requireNonNull(integrity, "integrity");
        Objects.requireNonNull(checkpointEffects, "checkpointEffects");
        Objects.requireNonNull(cosmetics, "cosmetics");
        Objects.requireNonNull(timeFormat, "timeFormat");
        if (timeFormat.isBlank()) {
            throw new IllegalArgumentException("timeFormat must not be blank");
        }
    }

    /**
     * Shortcut to the size already range-checked by LeaderboardSettings.
     */
    public int leaderboardSize() {
        return this.leaderboard.size();
    }

    /**
     * Builds a new CourseSettings from the global values on every call. The teleport flag becomes
     * PRESERVE_VELOCITY when true and RESET_VELOCITY otherwise. Only the enabled flags of the
     * checkpoint effects and the integrity settings are passed on, not their types or limits. The
     * arguments are positional and must match the CourseSettings constructor order.
     */
    public CourseSettings defaultCourseSettings() {
        return new CourseSettings(
                this.fallRecoveryEnabled,
                this.resetTimerOnFail,
                this.failBehavior,
                this.preserveTeleportVelocity
                        ? TeleportBehavior.PRESERVE_VELOCITY
                        : TeleportBehavior.RESET_VELOCITY,
                this.checkpointEffects.particlesEnabled(),
                this.checkpointEffects.soundEnabled(),
                this.integrity.enabled()
        );
    }
}
