/*
 * Snapshot of one player's active run, pairing a course view with progress counts and an elapsed
 * time supplied by the caller.
 */
package dev.bravatix.api.model;

import dev.bravatix.run.ActiveRun;

import java.util.Objects;
import java.util.UUID;

public record ParkourRunView(
        UUID playerId,
        CourseView course,
        long elapsedMillis,
        int completedCheckpoints,
        int totalCheckpoints
) {
    public ParkourRunView {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(course, "course");
        // Any single negative value throws, e.g. elapsedMillis -1 with counts 2 and 5; completed
        // above total is not rejected.
        if (elapsedMillis < 0 || completedCheckpoints < 0 || totalCheckpoints < 0) {
            throw new IllegalArgumentException("run values must not be negative");
        }
    }

    /**
     * The total comes from the size of the course's checkpoint list.
     */
    public static ParkourRunView from(final ActiveRun run, final long elapsedMillis) {
        Objects.requireNonNull(run, "run");
        return new ParkourRunView(
                run.playerId(),
                CourseView.from(run.course()),
                elapsedMillis,
                run.completedCheckpoints(),
                run.course().checkpoints().size()
        );
    }
}
