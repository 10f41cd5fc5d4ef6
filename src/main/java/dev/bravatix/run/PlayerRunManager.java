/*
 * Holds at most one ActiveRun per player in an insertion-ordered map and applies timer and
 * progress changes to it. Every public method except the constructor first checks that it runs on
 * the main thread and throws IllegalStateException otherwise. Methods that add or remove runs
 * compare the map size before and after and notify the RunActivityListener only when the count
 * actually changed. Start marks come from TimerManager.start, are stored in the run and exposed as
 * startedAtNanos, and TimerManager.elapsedMillis turns them back into durations.
 */
package dev.bravatix.run;

import dev.bravatix.bootstrap.MainThreadExecutor;
import dev.bravatix.course.Course;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * In-memory state for one active attempt per player. It must only be used on the server thread.
 */
public final class PlayerRunManager {

    private final MainThreadExecutor mainThread;
    private final TimerManager timers;
    private final RunActivityListener activityListener;
    /**
     * LinkedHashMap keeps start order for activeRuns and clear; replacing a player's run keeps
     * that player's original position.
     */
    private final Map<UUID, ActiveRun> activeRuns = new LinkedHashMap<>();

    public PlayerRunManager(final MainThreadExecutor mainThread, final TimerManager timers,
            final RunActivityListener activityListener) {
        this.mainThread = Objects.requireNonNull(mainThread, "mainThread");
        this.timers = Objects.requireNonNull(timers, "timers");
        this.activityListener = Objects.requireNonNull(activityListener, "activityListener");
    }

    /**
     * Replaces any run the player already has; in that case the size stays the same, so with 3
     * runs active it is still 3 and no notification is sent.
     */
    public ActiveRun start(final UUID playerId, final Course course) {
        requireMainThread();
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(course, "course");
        if (!course.isRunnable()) {
            throw new IllegalArgumentException("Course is not runnable");
        }
        final int previousCount = activeRuns.size();
        final ActiveRun run = new ActiveRun(playerId, course, timers.start());
        activeRuns.put(playerId, run);
        notifyIfCountChanged(previousCount);
        return run;
    }

    public Optional<ActiveRun> find(final UUID playerId) {
        requireMainThread();
        return Optional.ofNullable(activeRuns.get(Objects.requireNonNull(playerId, "playerId")));
    }

    public boolean hasActiveRun(final UUID playerId) {
        requireMainThread();
        return activeRuns.containsKey(Objects.requireNonNull(playerId, "playerId"));
    }

    /**
     * Course mismatch is checked before delegating, so the run only judges checkpoint order on its
     * own course.
     */
    public CheckpointProgress checkpoint(final UUID playerId, final UUID courseId, final int checkpointOrder) {
        requireMainThread();
        final ActiveRun run = activeRuns.get(Objects.requireNonNull(playerId, "playerId"));
        if (run == null) {
            return CheckpointProgress.NO_ACTIVE_RUN;
        }
        if (!run.course().id().equals(Objects.requireNonNull(courseId, "courseId"))) {
            return CheckpointProgress.WRONG_COURSE;
        }
        return run.reachCheckpoint(checkpointOrder);
    }

    /**
     * Elapsed time is measured before removal, and only a successful finish removes the run;
     * missing checkpoints leave it active.
     */
    public FinishAttempt finish(final UUID playerId, final UUID courseId) {
        requireMainThread();
        final ActiveRun run = activeRuns.get(Objects.requireNonNull(playerId, "playerId"));
        if (run == null) {
            return FinishAttempt.unsuccessful(FinishStatus.NO_ACTIVE_RUN);
        }
        if (!run.course().id().equals(Objects.requireNonNull(courseId, "courseId"))) {
            return FinishAttempt.unsuccessful(FinishStatus.WRONG_COURSE);
        }
        if (!run.allCheckpointsCompleted()) {
            return FinishAttempt.unsuccessful(FinishStatus.CHECKPOINTS_MISSING);
        }

        final long elapsedMillis = timers.elapsedMillis(run.startedAtNanos());
        removeInternal(playerId);
        return FinishAttempt.finished(run, elapsedMillis);
    }

    /**
     * Mutates the stored run in place with a new start mark, so callers holding it see the reset;
     * the run count does not change.
     */
    public Optional<ActiveRun> restart(final UUID playerId) {
        requireMainThread();
        final ActiveRun run = activeRuns.get(Objects.requireNonNull(playerId, "playerId"));
        if (run == null) {
            return Optional.empty();
        }
        run.restart(timers.start());
        return Optional.of(run);
    }

    /**
     * Clears progress but keeps the original start mark, so the timer keeps running.
     */
    public Optional<ActiveRun> resetProgress(final UUID playerId) {
        requireMainThread();
        final ActiveRun run = activeRuns.get(Objects.requireNonNull(playerId, "playerId"));
        if (run == null) {
            return Optional.empty();
        }
        run.resetProgress();
        return Optional.of(run);
    }

    public Optional<ActiveRun> leave(final UUID playerId) {
        requireMainThread();
        return Optional.ofNullable(removeInternal(Objects.requireNonNull(playerId, "playerId")));
    }

    /**
     * Matching runs are collected into a list before removal, so the map is not changed while its
     * values are streamed; one notification covers the whole batch.
     */
    public List<ActiveRun> leaveCourse(final UUID courseId) {
        requireMainThread();
        Objects.requireNonNull(courseId, "courseId");
        final int previousCount = activeRuns.size();
        final List<ActiveRun> removed = activeRuns.values().stream()
                .filter(run -> run.course().id().equals(courseId))
                .toList();
        for (ActiveRun run : removed) {
            activeRuns.remove(run.playerId());
        }
        notifyIfCountChanged(previousCount);
        return removed;
    }

    /**
     * The runs are copied before the map is cleared, so the caller still gets everything that was
     * removed.
     */
    public List<ActiveRun> clear() {
        requireMainThread();
        final int previousCount = activeRuns.size();
        final List<ActiveRun> removed = List.copyOf(activeRuns.values());
        activeRuns.clear();
        notifyIfCountChanged(previousCount);
        return removed;
    }

    public List<ActiveRun> activeRuns() {
        requireMainThread();
        return List.copyOf(activeRuns.values());
    }

    public int size() {
        requireMainThread();
        return activeRuns.size();
    }

    public long elapsedMillis(final ActiveRun run) {
        requireMainThread();
        return timers.elapsedMillis(Objects.requireNonNull(run, "run").startedAtNanos());
    }

    /**
     * Returns null when the player had no run; the size is then unchanged and no notification is
     * sent.
     */
    private ActiveRun removeInternal(final UUID playerId) {
        final int previousCount = activeRuns.size();
        final ActiveRun removed = activeRuns.remove(playerId);
        notifyIfCountChanged(previousCount);
        return removed;
    }

    private void notifyIfCountChanged(final int previousCount) {
        final int currentCount = activeRuns.size();
        if (currentCount != previousCount) {
            activityListener.activeRunCountChanged(currentCount);
        }
    }

    private void requireMainThread() {
        if (!mainThread.isMainThread()) {
            throw new IllegalStateException("PlayerRunManager must be called from the main thread");
        }
    }
}
