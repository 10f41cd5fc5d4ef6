/*
 * Pairs a player record with its one-based leaderboard position, rejecting a rank below 1 or a
 * null record.
 */
package dev.bravatix.record;

import java.util.Objects;

public record LeaderboardEntry(
        int rank,
        PlayerRecord record
)
{
    public LeaderboardEntry
    {
        if (rank < 1)
        {
            throw new IllegalArgumentException("rank must be at least 1");
        }

        Objects.requireNonNull(record, "record");
    }
}
