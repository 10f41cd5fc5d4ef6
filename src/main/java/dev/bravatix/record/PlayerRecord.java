/*
 * A player's time on a course, with the player's name and when the time was set. Construction
 * rejects null fields, a name that is empty or only whitespace, and a negative time; zero is
 * allowed.
 */
package dev.bravatix.record;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

public record PlayerRecord(
        UUID courseId,
        UUID playerId,
        String playerName,
        long bestTimeMillis,
        Instant achievedAt
)
{
    public PlayerRecord
    {
        Objects.requireNonNull(courseId, "courseId");
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(playerName, "playerName");
        Objects.requireNonNull(achievedAt, "achievedAt");

        if (playerName.isBlank())
        {
            throw new IllegalArgumentException("playerName must not be blank");
        }

        if (bestTimeMillis < 0L)
        {
            throw new IllegalArgumentException("bestTimeMillis must be non-negative");
        }
    }
}
