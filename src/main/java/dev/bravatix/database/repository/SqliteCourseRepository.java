/*
 * Stores and loads courses in SQL tables through JDBC, spreading each course over one courses row,
 * any number of checkpoints rows and at most one leaderboards row keyed by course_id. Every public
 * method hands a connection callback to DatabaseManager.execute and returns that future. Reads
 * first build a private CourseRow from the courses columns, then attach the checkpoints and
 * leaderboard found under its id. save upserts the course row, then replaces its checkpoints and
 * leaderboard through RepositoryTransactions.run. Optional start and finish locations are stored
 * as column groups that must be either all NULL or all filled.
 */
package dev.bravatix.database.repository;

import dev.bravatix.course.BlockPosition;
import dev.bravatix.course.Checkpoint;
import dev.bravatix.course.Course;
import dev.bravatix.course.CourseSettings;
import dev.bravatix.course.FailBehavior;
import dev.bravatix.course.LeaderboardLocation;
import dev.bravatix.course.Position;
import dev.bravatix.course.TeleportBehavior;
import dev.bravatix.course.TriggerPoint;
import dev.bravatix.course.WorldReference;
import dev.bravatix.database.DatabaseException;
import dev.bravatix.database.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public final class SqliteCourseRepository implements CourseRepository {

    /**
     * The normalized_name ordering here sets the order of the list that findAll returns, because
     * loadAll keeps rows in insertion order.
     */
    private static final String SELECT_COURSES = """
            SELECT *
            FROM courses
            ORDER BY normalized_name
            """;
    private static final String SELECT_COURSE_BY_ID = """
            SELECT *
            FROM courses
            WHERE id = ?
            """;
    private static final String SELECT_COURSE_BY_NAME = """
            SELECT *
            FROM courses
            WHERE normalized_name = ?
            """;
    /**
     * Ordering by course_id, then checkpoint_order, means each per-course list built in loadAll is
     * already in checkpoint order.
     */
    private static final String SELECT_CHECKPOINTS = """
            SELECT *
            FROM checkpoints
            ORDER BY course_id, checkpoint_order
            """;
    private static final String SELECT_CHECKPOINTS_FOR_COURSE = """
            SELECT *
            FROM checkpoints
            WHERE course_id = ?
            ORDER BY checkpoint_order
            """;
    private static final String SELECT_LEADERBOARDS = """
            SELECT * FROM leaderboards""";
    private static final String SELECT_LEADERBOARD_FOR_COURSE = """
            SELECT *
            FROM leaderboards
            WHERE course_id = ?
            """;
    /**
     * The 26 placeholders are bound strictly in column order by upsertCourse, bindStart and
     * bindFinish. On an existing id, every column except id and created_at is overwritten, so the
     * first save's creation time is kept.
     */
    private static final String UPSERT_COURSE = """
            INSERT INTO courses (
                id, name, normalized_name, world_uuid, world_name,
                start_block_x, start_block_y, start_block_z,
                start_return_x, start_return_y, start_return_z,
                start_return_yaw, start_return_pitch,
                finish_block_x, finish_block_y, finish_block_z,
                fail_height, fail_behavior, fall_recovery_enabled,
                reset_timer_on_fail, teleport_behavior,
                checkpoint_particles_enabled, checkpoint_sounds_enabled,
                integrity_enabled, created_at, updated_at
            ) VALUES (
                ?, ?, ?, ?, ?,
                ?, ?, ?, ?, ?, ?, ?, ?,
                ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?
            )
            ON CONFLICT(id) DO UPDATE SET
                name = excluded.name,
                normalized_name = excluded.normalized_name,
                world_uuid = excluded.world_uuid,
                world_name = excluded.world_name,
                start_block_x = excluded.start_block_x,
                start_block_y = excluded.start_block_y,
                start_block_z = excluded.start_block_z,
                start_return_x = excluded.start_return_x,
                start_return_y = excluded.start_return_y,
                start_return_z = excluded.start_return_z,
                start_return_yaw = excluded.start_return_yaw,
                start_return_pitch = excluded.start_return_pitch,
                finish_block_x = excluded.finish_block_x,
                finish_block_y = excluded.finish_block_y,
                finish_block_z = excluded.finish_block_z,
                fail_height = excluded.fail_height,
                fail_behavior = excluded.fail_behavior,
                fall_recovery_enabled = excluded.fall_recovery_enabled,
                reset_timer_on_fail = excluded.reset_timer_on_fail,
                teleport_behavior = excluded.teleport_behavior,
                checkpoint_particles_enabled = excluded.checkpoint_particles_enabled,
                checkpoint_sounds_enabled = excluded.checkpoint_sounds_enabled,
                integrity_enabled = excluded.integrity_enabled,
                updated_at = excluded.updated_at
            """;
    private static final String DELETE_CHECKPOINTS = """
            DELETE FROM checkpoints WHERE course_id = ?""";
    private static final String INSERT_CHECKPOINT = """
            INSERT INTO checkpoints (
                id, course_id, checkpoint_order,
                trigger_x, trigger_y, trigger_z,
                return_x, return_y, return_z, return_yaw, return_pitch
            ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """;
    /**
     * The ON CONFLICT(course_id) target keeps one leaderboard row per course, and a second save
     * moves that row rather than adding one.
     */
    private static final String UPSERT_LEADERBOARD = """
            INSERT INTO leaderboards (
                course_id, world_uuid, world_name, x, y, z, yaw, pitch
            ) VALUES (?, ?, ?, ?, ?, ?, ?, ?)
            ON CONFLICT(course_id) DO UPDATE SET
                world_uuid = excluded.world_uuid,
                world_name = excluded.world_name,
                x = excluded.x,
                y = excluded.y,
                z = excluded.z,
                yaw = excluded.yaw,
                pitch = excluded.pitch
            """;
    private static final String DELETE_LEADERBOARD = """
            DELETE FROM leaderboards WHERE course_id = ?""";
    /**
     * Removes only the courses row; checkpoint and leaderboard rows are not touched by this
     * statement.
     */
    private static final String DELETE_COURSE = """
            DELETE FROM courses WHERE id = ?""";

    /**
     * All queries and writes run on connections handed to callbacks through this manager's execute
     * method.
     */
    private final DatabaseManager database;

    public SqliteCourseRepository(DatabaseManager database) {
        this.database = Objects.requireNonNull(database, "database");
    }

    @Override
    public CompletableFuture<List<Course>> findAll() {
        return database.execute(this::loadAll);
    }

    @Override
    public CompletableFuture<Optional<Course>> findById(UUID courseId) {
        Objects.requireNonNull(courseId, "courseId");
        // The id is matched as its string form, the same form that upsertCourse writes.
        return database.execute(connection -> loadOne(connection, SELECT_COURSE_BY_ID, courseId.toString()));
    }

    @Override
    public CompletableFuture<Optional<Course>> findByNormalizedName(String normalizedName) {
        Objects.requireNonNull(normalizedName, "normalizedName");
        return database.execute(connection -> loadOne(connection, SELECT_COURSE_BY_NAME, normalizedName));
    }

    @Override
    public CompletableFuture<Void> save(Course course) {
        Objects.requireNonNull(course, "course");
        // The steps run in this order so that the course row exists before the rows carrying its
        // id in course_id are written. Passing them to RepositoryTransactions.run groups all three
        // writes on the one connection.
        return database.execute(connection -> RepositoryTransactions.run(connection, () -> {
            upsertCourse(connection, course);
            replaceCheckpoints(connection, course);
            replaceLeaderboard(connection, course);
            return null;
        }));
    }

    @Override
    public CompletableFuture<Boolean> delete(UUID courseId) {
        Objects.requireNonNull(courseId, "courseId");
        // The result is true only when exactly one courses row was deleted, so an unknown id
        // yields false rather than an error.
        return database.execute(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(DELETE_COURSE)) {
                statement.setString(1, courseId.toString());
                return statement.executeUpdate() == 1;
            }
        });
    }

    /**
     * Reads each of the three tables once instead of once per course, then joins them in memory by
     * course id.
     */
    private List<Course> loadAll(Connection connection) throws SQLException {
        // A LinkedHashMap keeps the normalized_name order from SELECT_COURSES when the courses are
        // streamed out at the end.
        Map<UUID, CourseRow> rows = new LinkedHashMap<>();
        try (PreparedStatement statement = connection.prepareStatement(SELECT_COURSES); ResultSet result = statement.executeQuery()) {
            while (result.next()) {
                CourseRow row = readCourseRow(result);
                rows.put(row.id(), row);
            }
        }
        // With no courses, the checkpoint and leaderboard queries are skipped entirely.
        if (rows.isEmpty()) {
            return List.of();
        }

        Map<UUID, List<Checkpoint>> checkpoints = new HashMap<>();
        try (
                PreparedStatement statement = connection.prepareStatement(SELECT_CHECKPOINTS);
                ResultSet result = statement.executeQuery()
        ) {
            while (result.next()) {
                Checkpoint checkpoint = readCheckpoint(result);
                // Checkpoints whose course_id matches no loaded course land in lists that are
                // never read.
                checkpoints.computeIfAbsent(checkpoint.courseId(), ignored -> new ArrayList<>()).add(checkpoint);
            }
        }

        Map<UUID, LeaderboardLocation> leaderboards = new HashMap<>();
        try (
                PreparedStatement statement = connection.prepareStatement(SELECT_LEADERBOARDS);
                ResultSet result = statement.executeQuery()
        ) {
            while (result.next()) {
                // If two rows shared a course_id, the later one would replace the earlier in this
                // map.
                leaderboards.put(UUID.fromString(result.getString("course_id")), readLeaderboard(result));
            }
        }

        return rows.values()
                .stream()
                .map(row -> row.toCourse(checkpoints.getOrDefault(row.id(), List.of()), Optional.ofNullable(leaderboards.get(row.id()))))
                .toList();
    }

    /**
     * The query must take exactly one string parameter and select from courses. The checkpoints
     * and leaderboard are then fetched with the id read from the row, not with the lookup value,
     * so a lookup by name works the same way.
     */
    private Optional<Course> loadOne(Connection connection, String query, String value) throws SQLException {
        CourseRow row;
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setString(1, value);
            try (ResultSet result = statement.executeQuery()) {
                if (!result.next()) {
                    return Optional.empty();
                }
                row = readCourseRow(result);
                // A second matching row is treated as corrupt data and fails the whole lookup with
                // a DatabaseException rather than picking one.
                if (result.next()) {
                    throw new DatabaseException("Expected one course row but found multiple");
                }
            }
        }

        List<Checkpoint> checkpoints = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement(SELECT_CHECKPOINTS_FOR_COURSE)) {
            statement.setString(1, row.id().toString());
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    checkpoints.add(readCheckpoint(result));
                }
            }
        }

        // Only the first leaderboard row is read; when there is none, the course keeps an empty
        // Optional.
        Optional<LeaderboardLocation> leaderboard = Optional.empty();
        try (PreparedStatement statement = connection.prepareStatement(SELECT_LEADERBOARD_FOR_COURSE)) {
            statement.setString(1, row.id().toString());
            try (ResultSet result = statement.executeQuery()) {
                if (result.next()) {
                    leaderboard = Optional.of(readLeaderboard(result));
                }
            }
        }

        return Optional.of(row.toCourse(checkpoints, leaderboard));
    }

    /**
     * Times come back from epoch milliseconds, matching what upsertCourse writes. A malformed id
     * or world_uuid string makes UUID.fromString throw.
     */
    private static CourseRow readCourseRow(ResultSet result) throws SQLException {
        return new CourseRow(
                UUID.fromString(result.getString("id")),
                result.getString("name"),
                result.getString("normalized_name"),
                new WorldReference(
                        UUID.fromString(result.getString("world_uuid")),
                        result.getString("world_name")
                ),
                readOptionalStart(result),
                readOptionalFinish(result),
                result.getDouble("fail_height"),
                new CourseSettings(
                        readBoolean(result, "fall_recovery_enabled"),
                        readBoolean(result, "reset_timer_on_fail"),
                        FailBehavior.parse(result.getString("fail_behavior")),
                        TeleportBehavior.parse(result.getString("teleport_behavior")),
                        readBoolean(result, "checkpoint_particles_enabled"),
                        readBoolean(result, "checkpoint_sounds_enabled"),
                        readBoolean(result, "integrity_enabled")
                ),
                Instant.ofEpochMilli(result.getLong("created_at")),
                Instant.ofEpochMilli(result.getLong("updated_at"))
        );
    }

    /**
     * The start location is all-or-nothing across eight columns, and start_block_x decides which
     * case applies. A mix of NULL and filled columns throws a DatabaseException. getObject is used
     * for the test because JDBC getInt returns 0 for SQL NULL, which would make a missing start
     * look like a block at coordinate 0.
     */
    private static Optional<TriggerPoint> readOptionalStart(ResultSet result) throws SQLException {
        if (result.getObject("start_block_x") == null) {
            ensureAllNull(result,
                    "start_block_y",
                    "start_block_z",
                    "start_return_x",
                    "start_return_y",
                    "start_return_z",
                    "start_return_yaw",
                    "start_return_pitch"
            );
            return Optional.empty();
        }
        ensureAllPresent(result,
                "start_block_y",
                "start_block_z",
                "start_return_x",
                "start_return_y",
                "start_return_z",
                "start_return_yaw",
                "start_return_pitch"
        );
        return Optional.of(new TriggerPoint(
                new BlockPosition(
                        result.getInt("start_block_x"),
                        result.getInt("start_block_y"),
                        result.getInt("start_block_z")
                ),
                new Position(
                        result.getDouble("start_return_x"),
                        result.getDouble("start_return_y"),
                        result.getDouble("start_return_z"),
                        result.getFloat("start_return_yaw"),
                        result.getFloat("start_return_pitch")
                )
        ));
    }

    /**
     * The finish follows the same all-or-nothing rule as the start, over three integer columns led
     * by finish_block_x.
     */
    private static Optional<BlockPosition> readOptionalFinish(ResultSet result) throws SQLException {
        if (result.getObject("finish_block_x") == null) {
            ensureAllNull(result, "finish_block_y", "finish_block_z");
            return Optional.empty();
        }
        ensureAllPresent(result, "finish_block_y", "finish_block_z");
        return Optional.of(new BlockPosition(
                result.getInt("finish_block_x"),
                result.getInt("finish_block_y"),
                result.getInt("finish_block_z")
        ));
    }

    /**
     * Checkpoints store the trigger as integer block coordinates and the return point as doubles,
     * with yaw and pitch read as floats.
     */
    private static Checkpoint readCheckpoint(ResultSet result) throws SQLException {
        return new Checkpoint(
                UUID.fromString(result.getString("id")),
                UUID.fromString(result.getString("course_id")),
                result.getInt("checkpoint_order"),
                new TriggerPoint(
                        new BlockPosition(
                                result.getInt("trigger_x"),
                                result.getInt("trigger_y"),
                                result.getInt("trigger_z")
                        ),
                        new Position(
                                result.getDouble("return_x"),
                                result.getDouble("return_y"),
                                result.getDouble("return_z"),
                                result.getFloat("return_yaw"),
                                result.getFloat("return_pitch")
                        )
                )
        );
    }

    private static LeaderboardLocation readLeaderboard(ResultSet result) throws SQLException {
        return new LeaderboardLocation(
                new WorldReference(
                        UUID.fromString(result.getString("world_uuid")),
                        result.getString("world_name")
                ),
                new Position(
                        result.getDouble("x"),
                        result.getDouble("y"),
                        result.getDouble("z"),
                        result.getFloat("yaw"),
                        result.getFloat("pitch")
                )
        );
    }

    /**
     * index is threaded through the helper binders. Five strings take parameters 1 to 5, bindStart
     * fills 6 to 13 and returns 14, and bindFinish fills 14 to 16 and returns 17. The rest run
     * from fail_height at 17 to updated_at at 26.
     */
    private static void upsertCourse(Connection connection, Course course) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(UPSERT_COURSE)) {
            int index = 1;
            statement.setString(index++, course.id().toString());
            statement.setString(index++, course.name());
            statement.setString(index++, course.normalizedName());
            statement.setString(index++, course.world().uuid().toString());
            statement.setString(index++, course.world().name());
            index = bindStart(statement, index, course.start());
            index = bindFinish(statement, index, course.finish());
            statement.setDouble(index++, course.failHeight());
            // Enums are stored by name(), which is the string that FailBehavior.parse and
            // TeleportBehavior.parse receive on read.
            statement.setString(index++, course.settings().failBehavior().name());
            statement.setInt(index++, booleanValue(course.settings().fallRecoveryEnabled()));
            statement.setInt(index++, booleanValue(course.settings().resetTimerOnFail()));
            statement.setString(index++, course.settings().teleportBehavior().name());
            statement.setInt(index++, booleanValue(course.settings().checkpointParticlesEnabled()));
            statement.setInt(index++, booleanValue(course.settings().checkpointSoundsEnabled()));
            statement.setInt(index++, booleanValue(course.settings().integrityEnabled()));
            statement.setLong(index++, course.createdAt().toEpochMilli());
            // This is the last parameter (26), so index is not advanced.
            statement.setLong(index, course.updatedAt().toEpochMilli());
            statement.executeUpdate();
        }
    }

    /**
     * Always binds exactly eight parameters and returns the next free index, so the positions
     * after it are the same whether or not a start exists. For example, entering at 6 returns 14
     * in both cases.
     */
    private static int bindStart(
            PreparedStatement statement,
            int initialIndex,
            Optional<TriggerPoint> start
    ) throws SQLException {
        int index = initialIndex;
        if (start.isEmpty()) {
            // three block coordinates, then five return position values
            for (int count = 0; count < 8; count++) {
                // The first three NULLs are typed INTEGER for the block columns, and the remaining
                // five are typed REAL for the return position values.
                statement.setNull(index++, count < 3 ? Types.INTEGER : Types.REAL);
            }
            return index;
        }

        TriggerPoint value = start.orElseThrow();
        statement.setInt(index++, value.trigger().x());
        statement.setInt(index++, value.trigger().y());
        statement.setInt(index++, value.trigger().z());
        statement.setDouble(index++, value.returnPosition().x());
        statement.setDouble(index++, value.returnPosition().y());
        statement.setDouble(index++, value.returnPosition().z());
        statement.setFloat(index++, value.returnPosition().yaw());
        statement.setFloat(index++, value.returnPosition().pitch());
        return index;
    }

    /**
     * Always binds exactly three parameters and returns the next free index, mirroring bindStart.
     * Entering at 14 returns 17, with or without a finish.
     */
    private static int bindFinish(
            PreparedStatement statement,
            int initialIndex,
            Optional<BlockPosition> finish
    ) throws SQLException {
        int index = initialIndex;
        if (finish.isEmpty()) {
            for (int count = 0; count < 3; count++) {
                statement.setNull(index++, Types.INTEGER);
            }
            return index;
        }

        BlockPosition value = finish.orElseThrow();
        statement.setInt(index++, value.x());
        statement.setInt(index++, value.y());
        statement.setInt(index++, value.z());
        return index;
    }

    /**
     * Replaces rather than merges: every stored checkpoint for the course is deleted first, so
     * reordered or removed checkpoints leave no stale rows.
     */
    private static void replaceCheckpoints(Connection connection, Course course) throws SQLException {
        try (PreparedStatement delete = connection.prepareStatement(DELETE_CHECKPOINTS)) {
            delete.setString(1, course.id().toString());
            delete.executeUpdate();
        }
        // An empty checkpoint list still clears the stored rows, but skips preparing the insert
        // and running an empty batch.
        if (course.checkpoints().isEmpty()) {
            return;
        }

        try (PreparedStatement insert = connection.prepareStatement(INSERT_CHECKPOINT)) {
            for (Checkpoint checkpoint : course.checkpoints()) {
                insert.setString(1, checkpoint.id().toString());
                // course_id comes from each checkpoint's own courseId rather than from the course
                // being saved.
                insert.setString(2, checkpoint.courseId().toString());
                insert.setInt(3, checkpoint.order());
                insert.setInt(4, checkpoint.point().trigger().x());
                insert.setInt(5, checkpoint.point().trigger().y());
                insert.setInt(6, checkpoint.point().trigger().z());
                insert.setDouble(7, checkpoint.point().returnPosition().x());
                insert.setDouble(8, checkpoint.point().returnPosition().y());
                insert.setDouble(9, checkpoint.point().returnPosition().z());
                insert.setFloat(10, checkpoint.point().returnPosition().yaw());
                insert.setFloat(11, checkpoint.point().returnPosition().pitch());
                // All inserts are queued and sent together by executeBatch once the loop ends.
                insert.addBatch();
            }
            insert.executeBatch();
        }
    }

    /**
     * An empty leaderboard deletes any stored row, so clearing it in the Course removes it from
     * the database. A present one is upserted on course_id.
     */
    private static void replaceLeaderboard(Connection connection, Course course) throws SQLException {
        if (course.leaderboard().isEmpty()) {
            try (PreparedStatement delete = connection.prepareStatement(DELETE_LEADERBOARD)) {
                delete.setString(1, course.id().toString());
                delete.executeUpdate();
            }
            return;
        }

        LeaderboardLocation leaderboard = course.leaderboard().orElseThrow();
        try (PreparedStatement statement = connection.prepareStatement(UPSERT_LEADERBOARD)) {
            statement.setString(1, course.id().toString());
            statement.setString(2, leaderboard.world().uuid().toString());
            statement.setString(3, leaderboard.world().name());
            statement.setDouble(4, leaderboard.position().x());
            statement.setDouble(5, leaderboard.position().y());
            statement.setDouble(6, leaderboard.position().z());
            statement.setFloat(7, leaderboard.position().yaw());
            statement.setFloat(8, leaderboard.position().pitch());
            statement.executeUpdate();
        }
    }

    /**
     * Booleans are stored as integers: any non-zero value reads as true, and 0 or NULL reads as
     * false, because getInt returns 0 for NULL.
     */
    private static boolean readBoolean(ResultSet result, String column) throws SQLException {
        return result.getInt(column) != 0;
    }

    private static int booleanValue(boolean value) {
        return value ? 1 : 0;
    }

    /**
     * Used when the leading column of an optional group is NULL: any other column in the group
     * holding a value marks a partly written location and fails the read.
     */
    private static void ensureAllNull(ResultSet result, String... columns) throws SQLException {
        for (String column : columns) {
            if (result.getObject(column) != null) {
                throw new DatabaseException("Partially populated optional course location");
            }
        }
    }

    /**
     * Used when the leading column of an optional group holds a value: every other column in the
     * group must also be filled, or the read fails.
     */
    private static void ensureAllPresent(ResultSet result, String... columns) throws SQLException {
        for (String column : columns) {
            if (result.getObject(column) == null) {
                throw new DatabaseException("Partially populated optional course location");
            }
        }
    }

    /**
     * Holds the values read from one courses row until the checkpoints and leaderboard, which live
     * in other tables, are loaded.
     */
    private record CourseRow(
            UUID id,
            String name,
            String normalizedName,
            WorldReference world,
            Optional<TriggerPoint> start,
            Optional<BlockPosition> finish,
            double failHeight,
            CourseSettings settings,
            Instant createdAt,
            Instant updatedAt
    ) {

        /**
         * Combines the row's fields with the separately loaded checkpoints and leaderboard, in the
         * order the Course constructor takes them.
         */
        Course toCourse(List<Checkpoint> checkpoints, Optional<LeaderboardLocation> leaderboard) {
            return new Course(
                    id,
                    name,
                    normalizedName,
                    world,
                    start,
                    finish,
                    checkpoints,
                    leaderboard,
                    failHeight,
                    settings,
                    createdAt,
                    updatedAt
            );
        }
    }
}
