/*
 * Reads per-course leaderboards from the player_records table. findTop fetches the fastest rows
 * and numbers them in Java, while findRank computes one player's position in SQL with a window
 * function. Both queries order by best time, then achievement time, then player UUID, so ties
 * break the same way and a player's rank from findRank matches their place in findTop. Each method
 * checks its arguments before handing a query to DatabaseManager.execute, whose future carries the
 * result.
 */
package dev.bravatix.database.repository;

import dev.bravatix.database.DatabaseManager;
import dev.bravatix.record.LeaderboardEntry;
import dev.bravatix.record.PlayerRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public final class SqliteLeaderboardRepository implements LeaderboardRepository {

    /**
     * The ordering is best time, then the earlier achieved_at, then player_uuid to break any tie
     * that remains, so the result order never depends on how rows are stored.
     */
    private static final String SELECT_TOP = """
            SELECT course_id, player_uuid, player_name, best_time_ms, achieved_at
            FROM player_records
            WHERE course_id = ?
            ORDER BY best_time_ms ASC, achieved_at ASC, player_uuid ASC
            LIMIT ?
            """;
    /**
     * ROW_NUMBER numbers every row of the course before the outer filter picks the player, so the
     * position counts everyone ahead; for example, times 900, 1000 and 1000 (the later achievement
     * last) give that last player position 3.
     */
    private static final String SELECT_RANK = """
            SELECT ranked.position
            FROM (
                SELECT player_uuid,
                       ROW_NUMBER() OVER (
                           ORDER BY best_time_ms ASC, achieved_at ASC, player_uuid ASC
                       ) AS position
                FROM player_records
                WHERE course_id = ?
            ) AS ranked
            WHERE ranked.player_uuid = ?
            """;

    private final DatabaseManager database;

    public SqliteLeaderboardRepository(final DatabaseManager database) {
        this.database = Objects.requireNonNull(database, "database");
    }

    @Override
    public CompletableFuture<List<LeaderboardEntry>> findTop(final UUID courseId, final int limit) {
        Objects.requireNonNull(courseId, "courseId");
        // A bad limit throws right away, before any future is created, rather than failing the
        // returned future.
        if (limit < 1 || limit > 100) {
            throw new IllegalArgumentException("limit must be between 1 and 100");
        }
        return database.execute(connection -> {
            final List<LeaderboardEntry> entries = new ArrayList<>();
            try (final var statement = connection.prepareStatement(SELECT_TOP)) {
                statement.setString(1, courseId.toString());
                statement.setInt(2, limit);
                try (final var result = statement.executeQuery()) {
                    // Counting from 1 under the same ordering as SELECT_RANK means tied times
                    // still get distinct, consecutive ranks.
                    int rank = 1;
                    while (result.next()) {
                        final PlayerRecord record = SqliteRecordRepository.readRecord(result);
                        entries.add(new LeaderboardEntry(rank++, record));
                    }
                }
            }
            // The list is copied into an unmodifiable one before it leaves the database callback.
            return List.copyOf(entries);
        });
    }

    @Override
    public CompletableFuture<OptionalInt> findRank(final UUID courseId, final UUID playerId) {
        Objects.requireNonNull(courseId, "courseId");
        Objects.requireNonNull(playerId, "playerId");
        return database.execute(connection -> {
            try (final var statement = connection.prepareStatement(SELECT_RANK)) {
                statement.setString(1, courseId.toString());
                statement.setString(2, playerId.toString());
                try (final var result = statement.executeQuery()) {
                    // No row means the player has no record on this course, which is reported as
                    // an empty OptionalInt, not as rank 0.
                    return result.next() ? OptionalInt.of(result.getInt("position")) : OptionalInt.empty();
                }
            }
        });
    }
}
