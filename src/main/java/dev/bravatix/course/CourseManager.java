/*
 * Keeps an in-memory, name-sorted cache of all courses in step with the repository and serializes
 * changes to it. initialize must finish on the main thread before create, update or delete will
 * run. Each change validates the new course list, lets only one change proceed at a time, and
 * waits for the repository. It then hops back to the main thread to swap in a rebuilt snapshot and
 * release the lock. Reads go straight to the volatile snapshot, which is replaced whole. Failures
 * come back as failed futures, mostly CourseOperationException carrying a reason.
 */
package dev.bravatix.course;

import dev.bravatix.bootstrap.MainThreadExecutor;
import dev.bravatix.database.repository.CourseRepository;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.UnaryOperator;

public final class CourseManager {
    private final CourseRepository repository;
    private final MainThreadExecutor mainThread;
    /**
     * Replaced whole and volatile, so readers on other threads see either the old or the new
     * complete snapshot.
     */
    private volatile CourseSnapshot snapshot = CourseSnapshot.empty();
    /**
     * Written only in code handed to mainThread, and read after requireMainThread.
     */
    private boolean initialized;
    /**
     * Works as a single lock across create, update and delete. beginMutation sets it; endMutation
     * clears it, either on an early validation failure or in the repository callback's finally.
     */
    private boolean mutationInProgress;
    /**
     * Changed only after the main-thread check; notifyCourseChanged walks a copy so a listener may
     * unregister itself while being called.
     */
    private final List<CourseChangeListener> changeListeners = new ArrayList<>();

    public CourseManager(CourseRepository repository, MainThreadExecutor mainThread) {
        this.repository = Objects.requireNonNull(repository, "repository");
        this.mainThread = Objects.requireNonNull(mainThread, "mainThread");
    }

    /**
     * A call after a successful load returns an already-completed future without reloading.
     */
    public CompletableFuture<Void> initialize() {
        requireMainThread();
        if (initialized) {
            return CompletableFuture.completedFuture(null);
        }
        final var result = new CompletableFuture<Void>();
        // The repository future may complete on any thread, so the result is handled inside
        // mainThread.execute, where the snapshot and flag are written.
        repository.findAll().whenComplete((courses, failure) -> mainThread.execute(() -> {
            if (failure != null) {
                result.completeExceptionally(unwrap(failure));
                return;
            }
            try {
                // Building the snapshot throws on duplicate ids, names or colliding triggers;
                // initialized then stays false and the future fails.
                snapshot = CourseSnapshot.of(courses);
                initialized = true;
                result.complete(null);
            } catch (RuntimeException exception) {
                result.completeExceptionally(exception);
            }
        }));
        return result;
    }

    public List<Course> courses() {
        // Reads the volatile snapshot without the main-thread check; the list is unmodifiable and
        // sorted case-insensitively by name.
        return snapshot.courses();
    }

    public List<String> courseNames() {
        return snapshot.courses().stream().map(Course::name).toList();
    }

    /**
     * A blank or over-long name can't match a stored course, so normalizeName's exception becomes
     * an empty result. The lookup ignores case: "SKY run" finds "Sky Run".
     */
    public Optional<Course> findByName(String name) {
        Objects.requireNonNull(name, "name");
        final String normalized;
        try {
            normalized = Course.normalizeName(name);
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
        return Optional.ofNullable(snapshot.byName().get(normalized));
    }

    public Optional<Course> findById(UUID id) {
        return Optional.ofNullable(snapshot.byId().get(Objects.requireNonNull(id, "id")));
    }

    public TriggerIndex triggerIndex() {
        return snapshot.triggerIndex();
    }

    public void addChangeListener(CourseChangeListener listener) {
        requireMainThread();
        changeListeners.add(Objects.requireNonNull(listener, "listener"));
    }

    public void removeChangeListener(CourseChangeListener listener) {
        requireMainThread();
        changeListeners.remove(listener);
    }

    /**
     * A blank or over-long name throws straight from normalizeName rather than returning a failed
     * future. The duplicate-name check comes before the lock, so a name clash reports
     * ALREADY_EXISTS even while another change is saving. The cache gains the course only after
     * the save succeeds.
     */
    public CompletableFuture<Course> create(String name, WorldReference world, double failHeight, CourseSettings settings, Instant now) {
        requireReadyMainThread();
        final var normalized = Course.normalizeName(name);
        if (snapshot.byName().containsKey(normalized)) {
            return failed(CourseOperationReason.ALREADY_EXISTS, "Course already exists");
        }
        if (!beginMutation()) {
            return failed(CourseOperationReason.BUSY, "Another course change is still saving");
        }
        final Course course;
        try {
            course = Course.create(name, world, failHeight, settings, now);
            // Builds a full TriggerIndex over all courses plus the new one to detect collisions,
            // then discards it.
            validateSnapshot(withAdded(snapshot.courses(), course));
        } catch (RuntimeException exception) {
            // Every exit after beginMutation must release the lock; otherwise every later change
            // would fail as BUSY.
            endMutation();
            return failed(reasonFor(exception), exception.getMessage(), exception);
        }
        // The cache lambda rereads snapshot when it runs on the main thread; the held lock keeps
        // other changes from replacing it in between.
        return persist(repository.save(course), () -> snapshot = CourseSnapshot.of(withAdded(snapshot.courses(), course)), course);
    }

    /**
     * The transformer receives the cached course and must return one with the same id and
     * normalized name, for example via Course.withStart, so renames are rejected. Listeners hear
     * of the change only after the save succeeds and the cache is swapped.
     */
    public CompletableFuture<Course> update(String courseName, UnaryOperator<Course> transformer) {
        requireReadyMainThread();
        Objects.requireNonNull(transformer, "transformer");
        final var found = findByName(courseName);
        if (found.isEmpty()) {
            return failed(CourseOperationReason.NOT_FOUND, "Course was not found");
        }
        if (!beginMutation()) {
            return failed(CourseOperationReason.BUSY, "Another course change is still saving");
        }
        final var current = found.orElseThrow();
        final Course candidate;
        try {
            // Exceptions thrown by the transformer itself, such as a trigger clash inside Course's
            // constructor, land in the catch blocks below and release the lock.
            candidate = Objects.requireNonNull(transformer.apply(current), "candidate");
            if (!candidate.id().equals(current.id())) {
                throw new IllegalArgumentException("Course updates must preserve the course id");
            }
            if (!candidate.normalizedName().equals(current.normalizedName())) {
                throw new IllegalArgumentException("Course updates must preserve the course name");
            }
            validateSnapshot(withReplaced(snapshot.courses(), candidate));
        } catch (TriggerConflictException exception) {
            endMutation();
            return failed(CourseOperationReason.TRIGGER_CONFLICT, exception.getMessage(), exception);
        } catch (RuntimeException exception) {
            endMutation();
            return failed(reasonFor(exception), exception.getMessage(), exception);
        }
        return persist(repository.save(candidate), () -> {
            snapshot = CourseSnapshot.of(withReplaced(snapshot.courses(), candidate));
            notifyCourseChanged(candidate.id());
        }, candidate);
    }

    /**
     * Completes with true only when the repository reports the deletion. A false result becomes a
     * NOT_FOUND failure and leaves the cache untouched.
     */
    public CompletableFuture<Boolean> delete(String courseName) {
        requireReadyMainThread();
        final var found = findByName(courseName);
        if (found.isEmpty()) {
            return failed(CourseOperationReason.NOT_FOUND, "Course was not found");
        }
        if (!beginMutation()) {
            return failed(CourseOperationReason.BUSY, "Another course change is still saving");
        }
        final var course = found.orElseThrow();
        final var result = new CompletableFuture<Boolean>();
        repository.delete(course.id()).whenComplete((deleted, failure) -> mainThread.execute(() -> {
            try {
                if (failure != null) {
                    result.completeExceptionally(unwrap(failure));
                    return;
                }
                if (!Boolean.TRUE.equals(deleted)) {
                    result.completeExceptionally(new CourseOperationException(
                            CourseOperationReason.NOT_FOUND, "Course disappeared before it could be deleted"));
                    return;
                }
                snapshot = CourseSnapshot.of(withRemoved(snapshot.courses(), course.id()));
                notifyCourseChanged(course.id());
                result.complete(true);
            } catch (RuntimeException exception) {
                result.completeExceptionally(exception);
            } finally {
                // Runs on every path through the callback, including the early returns, so the
                // lock is released once the repository answers.
                endMutation();
            }
        }));
        return result;
    }

    /**
     * Shared tail of create and update. It waits for the save, then on the main thread applies
     * cacheMutation only on success, completes with value, and releases the lock in finally.
     */
    private <T> CompletableFuture<T> persist(CompletableFuture<Void> databaseOperation,
                                             Runnable cacheMutation,
                                             T value) {
        final var result = new CompletableFuture<T>();
        databaseOperation.whenComplete((ignored, failure) -> mainThread.execute(() -> {
            try {
                if (failure != null) {
                    result.completeExceptionally(unwrap(failure));
                    return;
                }
                cacheMutation.run();
                result.complete(value);
            } catch (RuntimeException exception) {
                result.completeExceptionally(exception);
            } finally {
                endMutation();
            }
        }));
        return result;
    }

    /**
     * Walks a copy so listeners can add or remove listeners during the callback without disturbing
     * this loop.
     */
    private void notifyCourseChanged(UUID courseId) {
        for (var listener : List.copyOf(changeListeners)) {
            listener.courseChanged(courseId);
        }
    }

    /**
     * A check-and-set without synchronization works here because it only ever runs on the main
     * thread.
     */
    private boolean beginMutation() {
        requireMainThread();
        if (mutationInProgress) {
            return false;
        }
        mutationInProgress = true;
        return true;
    }

    private void endMutation() {
        requireMainThread();
        mutationInProgress = false;
    }

    /**
     * Throws rather than returning a failed future, so callers see NOT_INITIALIZED synchronously.
     */
    private void requireReadyMainThread() {
        requireMainThread();
        if (!initialized) {
            throw new CourseOperationException(CourseOperationReason.NOT_INITIALIZED,
                    "Course manager has not finished initializing");
        }
    }

    private void requireMainThread() {
        if (!mainThread.isMainThread()) {
            throw new IllegalStateException("CourseManager must be called from the main thread");
        }
    }

    // Building the index throws if any two triggers across courses collide.
    private static void validateSnapshot(Collection<Course> courses) {
        TriggerIndex.build(courses);
    }

    private static List<Course> withAdded(List<Course> courses, Course added) {
        final var updated = new ArrayList<Course>(courses);
        updated.add(added);
        return updated;
    }

    private static List<Course> withReplaced(List<Course> courses, Course replacement) {
        return courses.stream()
                .map(course -> course.id().equals(replacement.id()) ? replacement : course)
                .toList();
    }

    private static List<Course> withRemoved(List<Course> courses, UUID removedId) {
        return courses.stream()
                .filter(course -> !course.id().equals(removedId))
                .toList();
    }

    private static <T> CompletableFuture<T> failed(CourseOperationReason reason, String message) {
        return CompletableFuture.failedFuture(new CourseOperationException(reason, message));
    }

    private static <T> CompletableFuture<T> failed(CourseOperationReason reason, String message, Throwable cause) {
        return CompletableFuture.failedFuture(new CourseOperationException(reason, message, cause));
    }

    /**
     * The typed trigger exception, or any message containing "trigger" in any case, gives
     * TRIGGER_CONFLICT. Course's "Course trigger locations must be unique" is one such message.
     * Everything else, including a null message, gives INVALID_COURSE.
     */
    private static CourseOperationReason reasonFor(RuntimeException exception) {
        if (exception instanceof TriggerConflictException) {
            return CourseOperationReason.TRIGGER_CONFLICT;
        }
        final var message = exception.getMessage();
        if (message != null && message.toLowerCase(Locale.ROOT).contains("trigger")) {
            return CourseOperationReason.TRIGGER_CONFLICT;
        }
        return CourseOperationReason.INVALID_COURSE;
    }

    /**
     * whenComplete can receive a CompletionException wrapper; peeling one layer exposes the
     * repository's own exception.
     */
    private static Throwable unwrap(Throwable failure) {
        if (failure instanceof CompletionException && failure.getCause() != null) {
            return failure.getCause();
        }
        return failure;
    }

    /**
     * Sorted list, id and normalized-name maps and trigger index are built together in one place,
     * so they describe the same courses.
     */
    private record CourseSnapshot(List<Course> courses,
                                  Map<UUID, Course> byId,
                                  Map<String, Course> byName,
                                  TriggerIndex triggerIndex) {
        private static CourseSnapshot empty() {
            return new CourseSnapshot(List.of(), Map.of(), Map.of(), TriggerIndex.empty());
        }

        /**
         * Sorting ignores case, so "alpha" and "Beta" come out as alpha, Beta. Duplicate ids or
         * normalized names throw instead of overwriting, and TriggerIndex.build also throws on
         * trigger collisions.
         */
        private static CourseSnapshot of(Collection<Course> courses) {
            Objects.requireNonNull(courses, "courses");
            final var sorted = courses.stream()
                    .sorted(Comparator.comparing(Course::name, String.CASE_INSENSITIVE_ORDER))
                    .toList();
            final var byId = new LinkedHashMap<UUID, Course>();
            final var byName = new LinkedHashMap<String, Course>();
            for (Course course : sorted) {
                if (byId.putIfAbsent(course.id(), course) != null) {
                    throw new IllegalArgumentException("Duplicate course id in cache");
                }
                if (byName.putIfAbsent(course.normalizedName(), course) != null) {
                    throw new IllegalArgumentException("Duplicate course name in cache");
                }
            }
            return new CourseSnapshot(List.copyOf(sorted), Map.copyOf(byId), Map.copyOf(byName), TriggerIndex.build(sorted));
        }
    }
}
