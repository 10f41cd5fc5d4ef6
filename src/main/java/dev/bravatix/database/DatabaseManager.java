/*
 * Opens one SQLite file and runs every query one after another on a single daemon thread, handing
 * results back as CompletableFutures. initialize must run first: it opens the connection, turns on
 * foreign keys and creates the four tables, and execute fails with DatabaseException until it has.
 * The executor runs tasks in submission order, so work queued before close still sees the open
 * connection and close's own task runs after it. After shutdown, submit turns the rejected task
 * into a failed future instead of throwing.
 */
package dev.bravatix.database;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Owns the single SQLite connection. All work runs in order on the database's own thread, so the
 * server thread never waits on disk and the connection is never shared between threads.
 */
public final class DatabaseManager implements AutoCloseable {
    public static final int SCHEMA_VERSION = 1;

    /**
     * Run in order on every initialize; IF NOT EXISTS makes reruns harmless, and SQLite only
     * enforces REFERENCES and ON DELETE CASCADE because initialize enables foreign_keys on the
     * connection first.
     */
    private static final String[] SCHEMA = {
        """
        CREATE TABLE IF NOT EXISTS courses (
            id TEXT PRIMARY KEY,
            name TEXT NOT NULL,
            normalized_name TEXT NOT NULL UNIQUE,
            world_uuid TEXT NOT NULL,
            world_name TEXT NOT NULL,
            start_block_x INTEGER,
            start_block_y INTEGER,
            start_block_z INTEGER,
            start_return_x REAL,
            start_return_y REAL,
            start_return_z REAL,
            start_return_yaw REAL,
            start_return_pitch REAL,
            finish_block_x INTEGER,
            finish_block_y INTEGER,
            finish_block_z INTEGER,
            fail_height REAL NOT NULL,
            fail_behavior TEXT NOT NULL,
            fall_recovery_enabled INTEGER NOT NULL,
            reset_timer_on_fail INTEGER NOT NULL,
            teleport_behavior TEXT NOT NULL,
            checkpoint_particles_enabled INTEGER NOT NULL,
            checkpoint_sounds_enabled INTEGER NOT NULL,
            integrity_enabled INTEGER NOT NULL,
            created_at INTEGER NOT NULL,
            updated_at INTEGER NOT NULL
        )""",
        """
        CREATE TABLE IF NOT EXISTS checkpoints (
            id TEXT PRIMARY KEY,
            course_id TEXT NOT NULL REFERENCES courses(id) ON DELETE CASCADE,
            checkpoint_order INTEGER NOT NULL,
            trigger_x INTEGER NOT NULL,
            trigger_y INTEGER NOT NULL,
            trigger_z INTEGER NOT NULL,
            return_x REAL NOT NULL,
            return_y REAL NOT NULL,
            return_z REAL NOT NULL,
            return_yaw REAL NOT NULL,
            return_pitch REAL NOT NULL,
            UNIQUE (course_id, checkpoint_order)
        )""",
        """
        CREATE TABLE IF NOT EXISTS leaderboards (
            course_id TEXT NOT NULL UNIQUE REFERENCES courses(id) ON DELETE CASCADE,
            world_uuid TEXT NOT NULL,
            world_name TEXT NOT NULL,
            x REAL NOT NULL,
            y REAL NOT NULL,
            z REAL NOT NULL,
            yaw REAL NOT NULL,
            pitch REAL NOT NULL
        )""",
        """
        CREATE TABLE IF NOT EXISTS player_records (
            course_id TEXT NOT NULL REFERENCES courses(id) ON DELETE CASCADE,
            player_uuid TEXT NOT NULL,
            player_name TEXT NOT NULL,
            best_time_ms INTEGER NOT NULL,
            achieved_at INTEGER NOT NULL,
            PRIMARY KEY (course_id, player_uuid)
        )""",
        "PRAGMA user_version = " + SCHEMA_VERSION
    };

    private final Path file;
    /**
     * One thread gives the first-in, first-out order the class depends on; as a daemon it does not
     * keep the JVM running.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        final Thread thread = new Thread(runnable, "BravaTix-Database");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Read and written only from the database thread; null before initialize runs and after close
     * runs.
     */
    private Connection connection;

    public DatabaseManager(final Path file) {
        this.file = Objects.requireNonNull(file, "file").toAbsolutePath();
    }

    /**
     * Opens the file, turns on foreign keys and creates the schema when absent.
     */
    public CompletableFuture<DatabaseMetadata> initialize() {
        return submit(() -> {
            Files.createDirectories(file.getParent());
            connection = DriverManager.getConnection("jdbc:sqlite:" + file);
            try (Statement statement = connection.createStatement()) {
                statement.execute("PRAGMA foreign_keys = ON");
                for (final String sql : SCHEMA) {
                    statement.execute(sql);
                }
                try (ResultSet result = statement.executeQuery("PRAGMA user_version")) {
                    // An empty result reads as version 0; otherwise it is the value the last
                    // SCHEMA entry just set.
                    return new DatabaseMetadata(file, result.next() ? result.getInt(1) : 0);
                }
            }
        });
    }

    public <T> CompletableFuture<T> execute(final SqlWork<T> work) {
        Objects.requireNonNull(work, "work");
        return submit(() -> {
            // Work submitted before initialize's task, or after close's task, finds no connection
            // and fails its future with this.
            if (connection == null) {
                throw new DatabaseException("Database is not open");
            }
            return work.run(connection);
        });
    }

    /**
     * Lets queued work finish, then closes the connection.
     */
    @Override
    public void close() {
        // Queued behind all earlier work, so pending queries finish before the connection is
        // closed and set to null.
        submit(() -> {
            if (connection != null) {
                connection.close();
                connection = null;
            }
            return null;
        });
        // shutdown still runs queued tasks; awaitTermination waits at most ten seconds, and close
        // returns then even if the thread is still busy.
        executor.shutdown();
        try {
            executor.awaitTermination(10, TimeUnit.SECONDS);
        } catch (final InterruptedException exception) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }

    private <T> CompletableFuture<T> submit(final Task<T> task) {
        final CompletableFuture<T> future = new CompletableFuture<>();
        try {
            executor.execute(() -> {
                try {
                    // Checked exceptions from the task, such as SQLException or IOException, reach
                    // the caller as an exceptional completion and do not end the thread.
                    future.complete(task.run());
                } catch (final Exception exception) {
                    future.completeExceptionally(exception);
                }
            });
        } catch (final RejectedExecutionException exception) {
            // The executor rejects new work once shutdown has been called, so the caller gets a
            // failed future rather than an exception.
            future.completeExceptionally(new DatabaseException("Database is closed", exception));
        }
        return future;
    }

    /**
     * Work against the open connection, run on the database thread.
     */
    @FunctionalInterface
    public interface SqlWork<T> {
        /**
         * Runs on the database thread with the manager's connection; the returned value or
         * SQLException completes the future from execute.
         */
        T run(Connection connection) throws SQLException;
    }

    @FunctionalInterface
    private interface Task<T> {
        T run() throws Exception;
    }
}
