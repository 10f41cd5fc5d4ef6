/*
 * Names what a trigger block does for one course, identified by the course UUID: start, a numbered
 * checkpoint, or finish. Because the factories fix the order at 0 for start and finish, two start
 * references for the same course are equal records.
 */
package dev.bravatix.course;

import java.util.Objects;
import java.util.UUID;

/**
 * The action a trigger block fires. Only checkpoints carry an order; start and finish hold 0.
 */
public record TriggerReference(UUID courseId, Type type, int checkpointOrder) {
    public enum Type {
        START,
        CHECKPOINT,
        FINISH
    }

    public TriggerReference {
        Objects.requireNonNull(courseId, "courseId");
        Objects.requireNonNull(type, "type");
    }

    public static TriggerReference start(UUID courseId) {
        return new TriggerReference(courseId, Type.START, 0);
    }

    public static TriggerReference finish(UUID courseId) {
        return new TriggerReference(courseId, Type.FINISH, 0);
    }

    /**
     * The order is stored as given; no range check happens here.
     */
    public static TriggerReference checkpoint(UUID courseId, int order) {
        return new TriggerReference(courseId, Type.CHECKPOINT, order);
    }
}
