/*
 * Keeps per-course top lists and per-player best and rank data in memory, backed by asynchronous
 * repository queries. In refresh and recordFinish, repository results are handed to the
 * main-thread executor, which writes the top cache and calls change listeners. warmPlayer writes
 * the player cache without switching threads. recordFinish saves a candidate time only if it beats
 * the stored one, then reloads the top list and the player's rank together. After close, the
 * caches and listeners are cleared, and refresh, recordFinish and warmPlayer throw.
 */
package dev.bravatix.record;

import dev.bravatix.bootstrap.MainThreadExecutor;
import dev.bravatix.config.ConfigManager;
import dev.bravatix.course.Course;
import dev.bravatix.database.repository.LeaderboardRepository;
import dev.bravatix.database.repository.RecordRepository;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.IntSupplier;

public final class LeaderboardService implements AutoCloseable
{
    private final RecordRepository records;
    private final LeaderboardRepository leaderboards;
    /**
     * Read on every refresh and recordFinish, so size changes apply without rebuilding the
     * service.
     */
    private final IntSupplier leaderboardSize;
    private final MainThreadExecutor mainThread;

    /**
     * Maps a course id to an immutable top list. Each entry is replaced as a whole and never
     * edited in place.
     */
    private final Map<UUID, List<LeaderboardEntry>> topCache = new ConcurrentHashMap<>();
    /**
     * Holds the best record and rank for each player and course. invalidateCourseRanks can empty
     * the rank while keeping the best time.
     */
    private final Map<PlayerCourseKey, PlayerStats> playerCache = new ConcurrentHashMap<>();
    /**
     * Copy-on-write lets notifyListeners iterate while listeners are added or removed from other
     * threads.
     */
    private final List<LeaderboardChangeListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Volatile, so a close on one thread is seen by ensureOpen on any other thread.
     */
    private volatile boolean closed;

    public LeaderboardService(
            final RecordRepository records,
            final LeaderboardRepository leaderboards,
            final ConfigManager configManager,
            final MainThreadExecutor mainThread
    )
    {
        this(
                records,
                leaderboards,
                () -> Objects.requireNonNull(configManager, "configManager")
                        .snapshot()
                        .pluginConfig()
                        .leaderboardSize(),
                mainThread
        );
    }

    /**
     * Takes the size directly, so it can be built without a ConfigManager.
     */
    LeaderboardService(
            final RecordRepository records,
            final LeaderboardRepository leaderboards,
            final IntSupplier leaderboardSize,
            final MainThreadExecutor mainThread
    )
    {
        this.records = Objects.requireNonNull(records, "records");
        this.leaderboards = Objects.requireNonNull(leaderboards, "leaderboards");
        this.leaderboardSize = Objects.requireNonNull(leaderboardSize, "leaderboardSize");
        this.mainThread = Objects.requireNonNull(mainThread, "mainThread");
    }

    public CompletableFuture<Void> initialize(final Collection<Course> courses)
    {
        Objects.requireNonNull(courses, "courses");

        // Only courses with a leaderboard are loaded. Each load goes through refresh, so it fills
        // the cache and notifies listeners.
        final List<CompletableFuture<List<LeaderboardEntry>>> loads = courses.stream()
                .filter(course -> course.leaderboard().isPresent())
                .map(course -> this.refresh(course.id()))
                .toList();

        // The combined future fails if any load fails, but loads that succeed still fill their
        // cache entries.
        return CompletableFuture.allOf(loads.toArray(CompletableFuture[]::new));
    }

    public void addChangeListener(final LeaderboardChangeListener listener)
    {
        this.listeners.add(Objects.requireNonNull(listener, "listener"));
    }

    public void removeChangeListener(final LeaderboardChangeListener listener)
    {
        // Removing a listener that was never added leaves the list unchanged.
        this.listeners.remove(listener);
    }

    public CompletableFuture<List<LeaderboardEntry>> top(final UUID courseId)
    {
        Objects.requireNonNull(courseId, "courseId");

        // A hit returns at once. A miss starts a new query even if another refresh for the course
        // is still in flight.
        final List<LeaderboardEntry> cached = this.topCache.get(courseId);
        if (cached != null)
        {
            return CompletableFuture.completedFuture(cached);
        }

        return this.refresh(courseId);
    }

    public CompletableFuture<List<LeaderboardEntry>> refresh(final UUID courseId)
    {
        Objects.requireNonNull(courseId, "courseId");
        this.ensureOpen();

        // The limit is checked before any query, so a bad configured size fails synchronously
        // rather than through the future.
        final int limit = this.configuredLimit();
        final CompletableFuture<List<LeaderboardEntry>> result = new CompletableFuture<>();

        // Cache updates and listener callbacks happen on the main thread.
        this.leaderboards.findTop(courseId, limit).whenComplete((entries, failure) -> this.mainThread.execute(() ->
        {
            if (failure != null)
            {
                result.completeExceptionally(failure);

                return;
            }

            // Copying gives the cache and every listener one shared unmodifiable list.
            final List<LeaderboardEntry> snapshot = List.copyOf(entries);
            this.topCache.put(courseId, snapshot);
            // Listeners run before the result completes, so anything waiting on the future sees
            // the cache already updated.
            this.notifyListeners(courseId, snapshot);
            result.complete(snapshot);
        }));

        return result;
    }

    public CompletableFuture<RecordCompletion> recordFinish(
            final UUID courseId,
            final UUID playerId,
            final String playerName,
            final long elapsedMillis
    )
    {
        Objects.requireNonNull(courseId, "courseId");
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(playerName, "playerName");
        this.ensureOpen();

        // The PlayerRecord constructor rejects a blank name or a negative time synchronously,
        // before any database work starts.
        final PlayerRecord candidate = new PlayerRecord(
                courseId,
                playerId,
                playerName,
                elapsedMillis,
                Instant.now()
        );
        final int limit = this.configuredLimit();
        // The save must finish before the top list and rank are read, so both queries reflect the
        // new time. The two reads then run concurrently and are joined by thenCombine.
        final CompletableFuture<RecordCompletion> databaseWork = this.records.saveIfBetter(candidate)
                .thenCompose(update -> this.leaderboards.findTop(courseId, limit)
                        .thenCombine(
                                this.leaderboards.findRank(courseId, playerId),
                                (top, rank) -> new RecordCompletion(update, rank, top)
                        ));
        final CompletableFuture<RecordCompletion> result = new CompletableFuture<>();

        databaseWork.whenComplete((completion, failure) -> this.mainThread.execute(() ->
        {
            if (failure != null)
            {
                result.completeExceptionally(failure);

                return;
            }

            final List<LeaderboardEntry> snapshot = List.copyOf(completion.top());
            this.topCache.put(courseId, snapshot);

            // Only an improved time can shift positions, so other players' cached ranks are kept
            // otherwise.
            if (completion.update().improved())
            {
                // This runs before the put below, so the player's freshly queried rank is not
                // wiped out.
                this.invalidateCourseRanks(courseId);
            }

            // Caches whatever record the repository reports as stored, together with the rank just
            // queried.
            this.playerCache.put(
                    new PlayerCourseKey(courseId, playerId),
                    new PlayerStats(Optional.of(completion.update().storedRecord()), completion.rank())
            );

            // The top cache is refreshed on every finish, but listeners hear about it only when
            // the time improved.
            if (completion.update().improved())
            {
                this.notifyListeners(courseId, snapshot);
            }

            // The caller gets the same snapshot instance that went into the cache.
            result.complete(new RecordCompletion(completion.update(), completion.rank(), snapshot));
        }));

        return result;
    }

    public CompletableFuture<PlayerStats> warmPlayer(
            final UUID courseId,
            final UUID playerId
    )
    {
        Objects.requireNonNull(courseId, "courseId");
        Objects.requireNonNull(playerId, "playerId");
        this.ensureOpen();

        // Both queries start together, and their results are passed as (best, rank) to the
        // PlayerStats constructor.
        final CompletableFuture<PlayerStats> query = this.records.find(courseId, playerId)
                .thenCombine(this.leaderboards.findRank(courseId, playerId), PlayerStats::new);

        // The cache is written on the thread that completes the query. A failed query caches
        // nothing and passes its failure on.
        return query.thenApply(stats ->
        {
            this.playerCache.put(new PlayerCourseKey(courseId, playerId), stats);

            return stats;
        });
    }

    public Optional<PlayerRecord> cachedBest(
            final UUID courseId,
            final UUID playerId
    )
    {
        // Reads only the cache. The result is empty until warmPlayer or recordFinish has run for
        // the pair, and again after removeCourse or close.
        return this.cachedStats(courseId, playerId).best();
    }

    public OptionalInt cachedRank(
            final UUID courseId,
            final UUID playerId
    )
    {
        return this.cachedStats(courseId, playerId).rank();
    }

    public List<LeaderboardEntry> cachedTop(final UUID courseId)
    {
        // Never queries; a course that is not cached yields an empty list.
        return this.topCache.getOrDefault(Objects.requireNonNull(courseId, "courseId"), List.of());
    }

    public void removeCourse(final UUID courseId)
    {
        Objects.requireNonNull(courseId, "courseId");
        this.topCache.remove(courseId);
        // Drops every player's entry for this course from the player cache.
        this.playerCache.keySet().removeIf(key -> key.courseId().equals(courseId));
    }

    @Override
    public void close()
    {
        this.closed = true;
        this.listeners.clear();
        this.topCache.clear();
        this.playerCache.clear();
    }

    private int configuredLimit()
    {
        // Example: a size of 10 passes, while 0 or 101 throws IllegalStateException.
        final int limit = this.leaderboardSize.getAsInt();
        if (limit < 1 || limit > 100)
        {
            throw new IllegalStateException("Leaderboard size must be between 1 and 100");
        }

        return limit;
    }

    // Keeps cached best times but drops cached ranks for the course, since they may have shifted.
    private void invalidateCourseRanks(final UUID courseId)
    {
        // Scans every cached pair. Pairs on other courses are returned unchanged.
        this.playerCache.replaceAll((key, stats) ->
                key.courseId().equals(courseId)
                        ? new PlayerStats(stats.best(), OptionalInt.empty())
                        : stats
        );
    }

    private PlayerStats cachedStats(
            final UUID courseId,
            final UUID playerId
    )
    {
        // A missing pair gets a new empty PlayerStats, which is not stored in the cache.
        return this.playerCache.getOrDefault(
                new PlayerCourseKey(courseId, playerId),
                PlayerStats.empty()
        );
    }

    private void notifyListeners(
            final UUID courseId,
            final List<LeaderboardEntry> entries
    )
    {
        // Runs on the caller's thread. Both callers in this class call it from main-thread tasks.
        for (final LeaderboardChangeListener listener : this.listeners)
        {
            listener.leaderboardChanged(courseId, entries);
        }
    }

    private void ensureOpen()
    {
        if (this.closed)
        {
            throw new IllegalStateException("LeaderboardService is closed");
        }
    }
}
