/*
 * Keeps each player's best time per course in player_records, with times in milliseconds and
 * achievement instants stored as epoch milliseconds. saveIfBetter reads the current row and then
 * inserts, updates or only renames on the same connection inside RepositoryTransactions.run. It
 * returns a RecordUpdateResult that says whether the time improved, what the previous best was and
 * which record is now stored. find and saveIfBetter share findSync, and readRecord is
 * package-visible so the leaderboard repository maps rows the same way.
 */
package dev.bravatix.database.repository;

import dev.bravatix.database.DatabaseException;
import dev.bravatix.database.DatabaseManager;
import dev.bravatix.record.PlayerRecord;
import dev.bravatix.record.RecordUpdateResult;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public final class SqliteRecordRepository implements RecordRepository {

    /**
     * A course and player pair is expected to match at most one row; findSync enforces this.
     */
    private static final String SELECT_RECORD = """
            SELECT course_id, player_uuid, player_name, best_time_ms, achieved_at
            FROM player_records
            WHERE course_id = ? AND player_uuid = ?
            """;
    private static final String INSERT_RECORD = """
            INSERT INTO player_records (
                course_id, player_uuid, player_name, best_time_ms, achieved_at
            ) VALUES (?, ?, ?, ?, ?)
            """;
    private static final String UPDATE_RECORD = """
            UPDATE player_records
            SET player_name = ?, best_time_ms = ?, achieved_at = ?
            WHERE course_id = ? AND player_uuid = ?
            """;
    private static final String UPDATE_PLAYER_NAME = """
            UPDATE player_records
            SET player_name = ?
            WHERE course_id = ? AND player_uuid = ?
            """;

    private final DatabaseManager database;

    public SqliteRecordRepository(final DatabaseManager database) {
        this.database = Objects.requireNonNull(database, "database");
    }

    @Override
    public CompletableFuture<Optional<PlayerRecord>> find(final UUID courseId, final UUID playerId) {
        Objects.requireNonNull(courseId, "courseId");
        Objects.requireNonNull(playerId, "playerId");
        return database.execute(connection -> findSync(connection, courseId, playerId));
    }

    @Override
    public CompletableFuture<RecordUpdateResult> saveIfBetter(final PlayerRecord candidate) {
        Objects.requireNonNull(candidate, "candidate");
        return database.execute(connection -> RepositoryTransactions.run(connection, () -> {
            final Optional<PlayerRecord> existing = findSync(connection, candidate.courseId(), candidate.playerId());
            // An equal time is not an improvement: with an existing 1000 ms and a candidate of
            // 1000 ms the old row and its achievedAt are kept, so the earlier achiever keeps the
            // tie-break in the leaderboard ordering.
            if (existing.isPresent() && existing.orElseThrow().bestTimeMillis() <= candidate.bestTimeMillis()) {
                final PlayerRecord current = existing.orElseThrow();
                // Even when the time is not beaten, the stored name is refreshed, so a renamed
                // player shows the current name.
                final PlayerRecord stored = updatePlayerNameIfNeeded(connection, current, candidate.playerName());
                return new RecordUpdateResult(
                        false,
                        OptionalLong.of(current.bestTimeMillis()),
                        stored
                );
            }
            // A first completion on this course has no previous best, so the result carries an
            // empty OptionalLong.
            if (existing.isEmpty()) {
                insert(connection, candidate);
                return new RecordUpdateResult(true, OptionalLong.empty(), candidate);
            }
            // Only an existing, strictly slower record reaches this point; for example, an
            // existing 1200 ms and a candidate of 1000 ms replace the row and report 1200 as the
            // previous best.
            update(connection, candidate);
            return new RecordUpdateResult(
                    true,
                    OptionalLong.of(existing.orElseThrow().bestTimeMillis()),
                    candidate
            );
        }));
    }

    private static Optional<PlayerRecord> findSync(
            final Connection connection,
            final UUID courseId,
            final UUID playerId
    ) throws SQLException {
        try (final var statement = connection.prepareStatement(SELECT_RECORD)) {
            statement.setString(1, courseId.toString());
            statement.setString(2, playerId.toString());
            try (final var result = statement.executeQuery()) {
                if (!result.next()) {
                    return Optional.empty();
                }
                final PlayerRecord record = readRecord(result);
                // A second row for the same pair throws instead of silently picking one of them.
                if (result.next()) {
                    throw new DatabaseException("Duplicate player record primary key");
                }
                return Optional.of(record);
            }
        }
    }

    private static void insert(final Connection connection, final PlayerRecord record) throws SQLException {
        try (final var statement = connection.prepareStatement(INSERT_RECORD)) {
            bindInsert(statement, record);
            // Anything other than exactly one inserted row is treated as a failure, which aborts
            // saveIfBetter.
            if (statement.executeUpdate() != 1) {
                throw new DatabaseException("Could not insert player record");
            }
        }
    }

    private static void update(final Connection connection, final PlayerRecord record) throws SQLException {
        try (final var statement = connection.prepareStatement(UPDATE_RECORD)) {
            statement.setString(1, record.playerName());
            statement.setLong(2, record.bestTimeMillis());
            statement.setLong(3, record.achievedAt().toEpochMilli());
            statement.setString(4, record.courseId().toString());
            statement.setString(5, record.playerId().toString());
            // A count of 0 means no row matched the pair at write time, even though findSync had
            // just returned it.
            if (statement.executeUpdate() != 1) {
                throw new DatabaseException("Could not update player record");
            }
        }
    }

    private static PlayerRecord updatePlayerNameIfNeeded(
            final Connection connection,
            final PlayerRecord current,
            final String playerName
    ) throws SQLException {
        // When the name is unchanged, nothing is written and the same record object is returned.
        if (current.playerName().equals(playerName)) {
            return current;
        }
        try (final var statement = connection.prepareStatement(UPDATE_PLAYER_NAME)) {
            statement.setString(1, playerName);
            statement.setString(2, current.courseId().toString());
            statement.setString(3, current.playerId().toString());
            if (statement.executeUpdate() != 1) {
                throw new DatabaseException("Could not update player record name");
            }
        }
        // The returned record carries the new name but keeps the stored time and achievement
        // instant, matching what UPDATE_PLAYER_NAME left in the row.
        return new PlayerRecord(
                current.courseId(),
                current.playerId(),
                playerName,
                current.bestTimeMillis(),
                current.achievedAt()
        );
    }

    /**
     * The bind order must follow the column list in INSERT_RECORD: course, player, name, time,
     * then achievement instant.
     */
    private static void bindInsert(final PreparedStatement statement, final PlayerRecord record) throws SQLException {
        statement.setString(1, record.courseId().toString());
        statement.setString(2, record.playerId().toString());
        statement.setString(3, record.playerName());
        statement.setLong(4, record.bestTimeMillis());
        statement.setLong(5, record.achievedAt().toEpochMilli());
    }

    /**
     * Maps one row by column name. The UUID columns must hold text that UUID.fromString accepts,
     * and achieved_at is read back as epoch milliseconds, the same form the write methods use.
     */
    static PlayerRecord readRecord(final ResultSet result) throws SQLException {
        return new PlayerRecord(
                UUID.fromString(result.getString("course_id")),
                UUID.fromString(result.getString("player_uuid")),
                result.getString("player_name"),
                result.getLong("best_time_ms"),
                Instant.ofEpochMilli(result.getLong("achieved_at"))
        );
    }
}
