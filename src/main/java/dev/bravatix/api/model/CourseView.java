/*
 * Read-only snapshot of a course for API users, built by from, which flattens the course's world
 * into its id and name.
 */
package dev.bravatix.api.model;

import dev.bravatix.course.Course;

import java.util.Objects;
import java.util.UUID;

public record CourseView(
        UUID id,
        String name,
        UUID worldId,
        String worldName,
        int checkpoints,
        double failHeight,
        boolean runnable,
        boolean leaderboardConfigured
) {
    /**
     * Only the reference fields are null-checked; numeric fields such as checkpoints and
     * failHeight accept any value.
     */
    public CourseView {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(worldId, "worldId");
        Objects.requireNonNull(worldName, "worldName");
    }

    /**
     * Checkpoints becomes the checkpoint list's size, and leaderboardConfigured is true only when
     * the leaderboard optional is present.
     */
    public static CourseView from(final Course course) {
        Objects.requireNonNull(course, "course");
        return new CourseView(
                course.id(),
                course.name(),
                course.world().uuid(),
                course.world().name(),
                course.checkpoints().size(),
                course.failHeight(),
                course.isRunnable(),
                course.leaderboard().isPresent()
        );
    }
}
