/*
 * Immutable per-course option bundle: recovery after falls, timer reset on fail, fail and teleport
 * behavior, checkpoint particles and sounds, and an integrity flag. Each with-method returns a
 * copy that differs in one component. Changes are therefore made by chaining, e.g.
 * settings.withFailBehavior(b).withIntegrityEnabled(true), and handed to Course.withSettings.
 */
package dev.bravatix.course;

import java.util.Objects;

public record CourseSettings(boolean fallRecoveryEnabled,
                             boolean resetTimerOnFail,
                             FailBehavior failBehavior,
                             TeleportBehavior teleportBehavior,
                             boolean checkpointParticlesEnabled,
                             boolean checkpointSoundsEnabled,
                             boolean integrityEnabled) {
    /**
     * Only the two object-typed components can be null; the booleans need no check.
     */
    public CourseSettings {
        Objects.requireNonNull(failBehavior, "failBehavior");
        Objects.requireNonNull(teleportBehavior, "teleportBehavior");
    }

    /**
     * Each wither passes all seven components in declaration order, so adding a component means
     * updating every one of them.
     */
    public CourseSettings withFallRecoveryEnabled(boolean enabled) {
        return new CourseSettings(enabled, resetTimerOnFail, failBehavior, teleportBehavior,
                checkpointParticlesEnabled, checkpointSoundsEnabled, integrityEnabled);
    }

    public CourseSettings withResetTimerOnFail(boolean enabled) {
        return new CourseSettings(fallRecoveryEnabled, enabled, failBehavior, teleportBehavior,
                checkpointParticlesEnabled, checkpointSoundsEnabled, integrityEnabled);
    }

    /**
     * Repeats the null check so the exception names this method's parameter.
     */
    public CourseSettings withFailBehavior(FailBehavior behavior) {
        return new CourseSettings(fallRecoveryEnabled, resetTimerOnFail,
                Objects.requireNonNull(behavior, "behavior"), teleportBehavior,
                checkpointParticlesEnabled, checkpointSoundsEnabled, integrityEnabled);
    }

    public CourseSettings withTeleportBehavior(TeleportBehavior behavior) {
        return new CourseSettings(fallRecoveryEnabled, resetTimerOnFail, failBehavior,
                Objects.requireNonNull(behavior, "behavior"),
                checkpointParticlesEnabled, checkpointSoundsEnabled, integrityEnabled);
    }

    public CourseSettings withCheckpointParticlesEnabled(boolean enabled) {
        return new CourseSettings(fallRecoveryEnabled, resetTimerOnFail, failBehavior, teleportBehavior,
                enabled, checkpointSoundsEnabled, integrityEnabled);
    }

    public CourseSettings withCheckpointSoundsEnabled(boolean enabled) {
        return new CourseSettings(fallRecoveryEnabled, resetTimerOnFail, failBehavior, teleportBehavior,
                checkpointParticlesEnabled, enabled, integrityEnabled);
    }

    public CourseSettings withIntegrityEnabled(boolean enabled) {
        return new CourseSettings(fallRecoveryEnabled, resetTimerOnFail, failBehavior, teleportBehavior,
                checkpointParticlesEnabled, checkpointSoundsEnabled, enabled);
    }
}
