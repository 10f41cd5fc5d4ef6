/*
 * Course checkpoint whose constructor rejects a null id, course id or point and any order below 1,
 * so numbering starts at 1.
 */
package dev.bravatix.course;

import java.util.Objects;
import java.util.UUID;

public record Checkpoint(UUID id, UUID courseId, int order, TriggerPoint point) {
    public Checkpoint {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(courseId, "courseId");
        Objects.requireNonNull(point, "point");
        if (order < 1) {
            throw new IllegalArgumentException("Checkpoint order must be at least 1");
        }
    }
}
