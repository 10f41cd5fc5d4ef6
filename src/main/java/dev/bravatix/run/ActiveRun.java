/*
 * Tracks one player's progress through a course: the start time in nanoseconds, how many
 * checkpoints are done in order, and the point to return to. reachCheckpoint only advances one
 * step at a time, and it moves the recovery point to the checkpoint just reached. restart and
 * resetProgress both put progress back at the course start.
 */
package dev.bravatix.run;

import dev.bravatix.course.Checkpoint;
import dev.bravatix.course.Course;
import dev.bravatix.course.TriggerPoint;

import java.util.Objects;
import java.util.UUID;

public final class ActiveRun {
    private final UUID playerId;
    private final Course course;
    private long startedAtNanos;
    /**
     * Checkpoint orders start at 1, so this count equals the order of the last checkpoint reached;
     * 0 means none.
     */
    private int completedCheckpoints;
    private TriggerPoint recoveryPoint;

    ActiveRun(UUID playerId, Course course, long startedAtNanos) {
        this.playerId = Objects.requireNonNull(playerId, "playerId");
        this.course = Objects.requireNonNull(course, "course");
        this.startedAtNanos = startedAtNanos;
        // A course without a start point fails here, so recoveryPoint is never null once the run
        // exists.
        this.recoveryPoint = course.start().orElseThrow(() -> new IllegalArgumentException("Active courses require a start point"));
    }

    public UUID playerId() {
        return playerId;
    }

    public Course course() {
        return course;
    }

    public long startedAtNanos() {
        return startedAtNanos;
    }

    public int completedCheckpoints() {
        return completedCheckpoints;
    }

    public int nextCheckpointOrder() {
        return completedCheckpoints + 1;
    }

    public TriggerPoint recoveryPoint() {
        return recoveryPoint;
    }

    public boolean allCheckpointsCompleted() {
        // Compares the count with the list size, so a course with no checkpoints counts as
        // complete at once.
        return completedCheckpoints == course.checkpoints().size();
    }

    /**
     * Example with 2 done: order 2 gives ALREADY_REACHED, 4 gives OUT_OF_ORDER and 3 is reached.
     * The checkpoint with order n must sit at list index n - 1.
     */
    CheckpointProgress reachCheckpoint(int order) {
        if (order <= completedCheckpoints) {
            return CheckpointProgress.ALREADY_REACHED;
        }
        if (order != nextCheckpointOrder()) {
            return CheckpointProgress.OUT_OF_ORDER;
        }

        Checkpoint checkpoint = course.checkpoints().get(order - 1);
        completedCheckpoints = order;
        recoveryPoint = checkpoint.point();
        return CheckpointProgress.REACHED;
    }

    void restart(long nowNanos) {
        startedAtNanos = nowNanos;
        resetProgress();
    }

    void resetProgress() {
        completedCheckpoints = 0;
        // Uses the same start point that the constructor required to exist.
        recoveryPoint = course.start().orElseThrow();
    }
}
