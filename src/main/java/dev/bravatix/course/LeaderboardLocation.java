/*
 * Leaderboard placement as a non-null world reference and position.
 */
package dev.bravatix.course;

import java.util.Objects;

public record LeaderboardLocation(WorldReference world, Position position) {
    public LeaderboardLocation {
        Objects.requireNonNull(world, "world");
        Objects.requireNonNull(position, "position");
    }
}
