/*
 * Declares asynchronous leaderboard queries for one course: the top entries up to a limit, and a
 * player's rank, which is empty when the player has none.
 */
package dev.bravatix.database.repository;

import dev.bravatix.record.LeaderboardEntry;

import java.util.List;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface LeaderboardRepository {

    CompletableFuture<List<LeaderboardEntry>> findTop(
            UUID courseId,
            int limit
    );

    CompletableFuture<OptionalInt> findRank(
            UUID courseId,
            UUID playerId
    );
}
