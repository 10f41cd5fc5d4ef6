/*
 * Keeps an immutable snapshot of each player's active run, fed by started, progressed, ended and
 * removeCourse, and answers placeholder queries from those snapshots. Best time and rank are read
 * from LeaderboardService caches only; started asks the service to warm that player's course entry
 * without waiting for it. Players without a snapshot get "-", "-1" for the millisecond variants,
 * and "idle" for status. The ConcurrentHashMap allows lookups and run updates from different
 * threads without extra locking.
 */
package dev.bravatix.placeholder;

import dev.bravatix.config.ConfigManager;
import dev.bravatix.presentation.TimeFormatter;
import dev.bravatix.record.LeaderboardService;
import dev.bravatix.record.PlayerRecord;
import dev.bravatix.run.ActiveRun;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class PlaceholderService implements AutoCloseable {

    private static final String EMPTY = "-";

    private final LeaderboardService leaderboards;
    private final ConfigManager configManager;
    private final TimeFormatter timeFormatter;
    private final Logger logger;
    /**
     * Keyed by player UUID; each value is replaced whole, never mutated.
     */
    private final Map<UUID, RunSnapshot> runs = new ConcurrentHashMap<>();

    public PlaceholderService(
            LeaderboardService leaderboards,
            ConfigManager configManager,
            TimeFormatter timeFormatter,
            Logger logger
    ) {
        this.leaderboards = Objects.requireNonNull(leaderboards, "leaderboards");
        this.configManager = Objects.requireNonNull(configManager, "configManager");
        this.timeFormatter = Objects.requireNonNull(timeFormatter, "timeFormatter");
        this.logger = Objects.requireNonNull(logger, "logger");
    }

    public void started(ActiveRun run) {
        Objects.requireNonNull(run, "run");
        // Overwrites any earlier snapshot for the same player, so a restart resets the start time
        // and progress.
        runs.put(run.playerId(), RunSnapshot.from(run));
        // The warm-up future is not awaited; a failure is only logged at FINE and turned into a
        // null result.
        leaderboards.warmPlayer(run.course().id(), run.playerId())
                .exceptionally(failure -> {
                    logger.log(Level.FINE, "Could not warm parkour placeholders", failure);
                    return null;
                });
    }

    public void progressed(ActiveRun run) {
        Objects.requireNonNull(run, "run");
        // computeIfPresent ignores progress for a player without a snapshot, such as one already
        // ended, instead of creating one; only the checkpoint count changes.
        runs.computeIfPresent(run.playerId(),
                (ignored, current) -> current.withProgress(run.completedCheckpoints()));
    }

    public void ended(UUID playerId) {
        runs.remove(Objects.requireNonNull(playerId, "playerId"));
    }

    public void removeCourse(UUID courseId) {
        Objects.requireNonNull(courseId, "courseId");
        // Drops every snapshot on that course, so its players read "idle" afterwards.
        runs.entrySet().removeIf(entry -> entry.getValue().courseId().equals(courseId));
    }

    public String course(UUID playerId) {
        RunSnapshot run = runs.get(playerId);
        return run == null ? EMPTY : run.courseName();
    }

    public String time(UUID playerId) {
        RunSnapshot run = runs.get(playerId);
        return run == null ? EMPTY : format(elapsedMillis(run));
    }

    public String timeMillis(UUID playerId) {
        RunSnapshot run = runs.get(playerId);
        // "-1" gives numeric consumers a parseable value when no run exists.
        return run == null ? "-1" : Long.toString(elapsedMillis(run));
    }

    public String best(UUID playerId) {
        Optional<PlayerRecord> best = bestRecord(playerId);
        // The best time is looked up only for the course of the current run; records on other
        // courses are not shown.
        return best.isEmpty() ? EMPTY : format(best.orElseThrow().bestTimeMillis());
    }

    public String bestMillis(UUID playerId) {
        Optional<PlayerRecord> best = bestRecord(playerId);
        return best.isEmpty() ? "-1" : Long.toString(best.orElseThrow().bestTimeMillis());
    }

    public String rank(UUID playerId) {
        RunSnapshot run = runs.get(playerId);
        if (run == null) {
            return EMPTY;
        }

        // Only the cached rank is read; a cache miss shows "-" rather than blocking.
        OptionalInt rank = leaderboards.cachedRank(run.courseId(), playerId);
        return rank.isPresent() ? Integer.toString(rank.getAsInt()) : EMPTY;
    }

    public String checkpoint(UUID playerId) {
        RunSnapshot run = runs.get(playerId);
        return run == null ? EMPTY : Integer.toString(run.completedCheckpoints());
    }

    public String checkpoints(UUID playerId) {
        RunSnapshot run = runs.get(playerId);
        return run == null ? EMPTY : Integer.toString(run.totalCheckpoints());
    }

    public String status(UUID playerId) {
        return runs.containsKey(playerId) ? "active" : "idle";
    }

    @Override
    public void close() {
        runs.clear();
    }

    private Optional<PlayerRecord> bestRecord(UUID playerId) {
        RunSnapshot run = runs.get(playerId);
        return run == null ? Optional.empty() : leaderboards.cachedBest(run.courseId(), playerId);
    }

    private long elapsedMillis(RunSnapshot run) {
        // Clamped at zero. Example: start 5_000_000_000 ns, now 7_345_678_901 ns gives
        // 2_345_678_901 ns, and integer division by 1_000_000 truncates to 2345 ms.
        long elapsedNanos = Math.max(0L, System.nanoTime() - run.startedAtNanos());
        return elapsedNanos / 1_000_000L;
    }

    private String format(long milliseconds) {
        // The format is read from the config snapshot on each call, so a changed format applies to
        // the next request.
        return timeFormatter.format(
                milliseconds,
                configManager.snapshot().pluginConfig().timeFormat()
        );
    }

    /**
     * Copies the run fields placeholders need, so queries never touch the live ActiveRun.
     */
    private record RunSnapshot(
            UUID courseId,
            String courseName,
            long startedAtNanos,
            int completedCheckpoints,
            int totalCheckpoints
    ) {
        private RunSnapshot {
            // Course id and name must be present; the numeric fields take any value.
            Objects.requireNonNull(courseId, "courseId");
            Objects.requireNonNull(courseName, "courseName");
        }

        private static RunSnapshot from(ActiveRun run) {
            return new RunSnapshot(
                    run.course().id(),
                    run.course().name(),
                    run.startedAtNanos(),
                    run.completedCheckpoints(),
                    run.course().checkpoints().size()
            );
        }

        /**
         * Returns a new copy with only the completed count replaced, keeping the start time and
         * total.
         */
        private RunSnapshot withProgress(int progress) {
            return new RunSnapshot(
                    courseId,
                    courseName,
                    startedAtNanos,
                    progress,
                    totalCheckpoints
            );
        }
    }
}
