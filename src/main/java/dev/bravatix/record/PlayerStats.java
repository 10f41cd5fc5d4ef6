/*
 * Cached best record and rank for a player on a course, where either one may be absent but neither
 * wrapper may be null; empty() gives both absent.
 */
package dev.bravatix.record;

import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

public record PlayerStats(Optional<PlayerRecord> best, OptionalInt rank)
{
    public PlayerStats
    {
        best = Objects.requireNonNull(best, "best");
        rank = Objects.requireNonNull(rank, "rank");
    }

    public static PlayerStats empty()
    {
        return new PlayerStats(Optional.empty(), OptionalInt.empty());
    }
}
