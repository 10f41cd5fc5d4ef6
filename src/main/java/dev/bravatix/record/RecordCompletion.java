/*
 * Outcome of a finished run: the save result, the player's rank if known, and the top list, copied
 * at construction into an unmodifiable list.
 */
package dev.bravatix.record;

import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;

public record RecordCompletion(RecordUpdateResult update, OptionalInt rank, List<LeaderboardEntry> top)
{
    public RecordCompletion
    {
        Objects.requireNonNull(update, "update");
        rank = Objects.requireNonNull(rank, "rank");
        top = List.copyOf(Objects.requireNonNull(top, "top"));
    }
}
