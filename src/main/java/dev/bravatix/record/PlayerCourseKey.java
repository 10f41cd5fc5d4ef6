/*
 * Composite map key for one player on one course. Equality and hashing use both ids, and neither
 * id may be null.
 */
package dev.bravatix.record;

import java.util.Objects;
import java.util.UUID;

public record PlayerCourseKey(
        UUID courseId,
        UUID playerId
)
{
    public PlayerCourseKey
    {
        Objects.requireNonNull(courseId, "courseId");
        Objects.requireNonNull(playerId, "playerId");
    }
}
