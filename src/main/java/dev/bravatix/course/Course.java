/*
 * Immutable course definition whose canonical constructor checks every invariant, so each copy
 * made by the with-methods is checked again. A course starts from create with only a name, world,
 * fail height and settings. Start, finish, checkpoints and leaderboard are then set one at a time,
 * each call returning a new Course through copy. The constructor trims and bounds the name,
 * requires the stored normalized name to match it, and requires a finite fail height and ordered
 * timestamps. It then checks checkpoint numbering and that no two triggers in the course share a
 * block.
 */
package dev.bravatix.course;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public record Course(UUID id,
                     String name,
                     String normalizedName,
                     WorldReference world,
                     Optional<TriggerPoint> start,
                     Optional<BlockPosition> finish,
                     List<Checkpoint> checkpoints,
                     Optional<LeaderboardLocation> leaderboard,
                     double failHeight,
                     CourseSettings settings,
                     Instant createdAt,
                     Instant updatedAt) {
    /**
     * The limit applies to the trimmed name, so surrounding spaces don't count toward it.
     */
    private static final int MAX_NAME_LENGTH = 64;

    public Course {
        Objects.requireNonNull(id, "id");
        // Reassigns the component to the trimmed name, which the normalized-name check then uses;
        // for example "  Sky Run " becomes "Sky Run" and must pair with "sky run".
        name = requireName(name);
        normalizedName = requireNormalizedName(name, normalizedName);
        Objects.requireNonNull(world, "world");
        start = Objects.requireNonNull(start, "start");
        finish = Objects.requireNonNull(finish, "finish");
        // Copied into an unmodifiable list that also rejects null elements, so later edits to the
        // caller's list don't reach the course.
        checkpoints = List.copyOf(Objects.requireNonNull(checkpoints, "checkpoints"));
        leaderboard = Objects.requireNonNull(leaderboard, "leaderboard");
        settings = Objects.requireNonNull(settings, "settings");
        createdAt = Objects.requireNonNull(createdAt, "createdAt");
        updatedAt = Objects.requireNonNull(updatedAt, "updatedAt");
        if (!Double.isFinite(failHeight)) {
            throw new IllegalArgumentException("failHeight must be finite");
        }
        if (updatedAt.isBefore(createdAt)) {
            throw new IllegalArgumentException("updatedAt must not be before createdAt");
        }
        validateCheckpoints(id, checkpoints);
        validateTriggerUniqueness(start, finish, checkpoints);
    }

    /**
     * Gives the course a fresh random id and no triggers or leaderboard. A blank or over-long name
     * already fails inside the normalizeName argument, before the constructor runs.
     */
    public static Course create(String name, WorldReference world, double failHeight, CourseSettings settings, Instant now) {
        return new Course(
                UUID.randomUUID(),
                name,
                normalizeName(name),
                world,
                Optional.empty(),
                Optional.empty(),
                List.of(),
                Optional.empty(),
                failHeight,
                settings,
                now,
                now
        );
    }

    /**
     * Trims, validates and lower-cases with the root locale so lookups don't depend on the default
     * locale; "Sky Run " and "SKY RUN" both give "sky run".
     */
    public static String normalizeName(String name) {
        return requireName(name).toLowerCase(Locale.ROOT);
    }

    public boolean isRunnable() {
        return start.isPresent() && finish.isPresent();
    }

    public Course withStart(TriggerPoint point, Instant now) {
        return copy(Optional.of(Objects.requireNonNull(point, "point")), finish, checkpoints, leaderboard, failHeight, settings, now);
    }

    public Course withFinish(BlockPosition position, Instant now) {
        return copy(start, Optional.of(Objects.requireNonNull(position, "position")), checkpoints, leaderboard, failHeight, settings, now);
    }

    /**
     * Numbers the new checkpoint one past the current count, so with two checkpoints it gets order
     * 3 and orders stay contiguous. A trigger block already used in this course makes the
     * constructor throw.
     */
    public Course addCheckpoint(TriggerPoint point, Instant now) {
        final var updated = new ArrayList<>(checkpoints);
        updated.add(new Checkpoint(UUID.randomUUID(), id, updated.size() + 1, Objects.requireNonNull(point, "point")));
        return copy(start, finish, updated, leaderboard, failHeight, settings, now);
    }

    /**
     * Removing only the last entry keeps the remaining orders 1..n contiguous without renumbering.
     */
    public Course removeLastCheckpoint(Instant now) {
        if (checkpoints.isEmpty()) {
            throw new IllegalStateException("Course has no checkpoints to remove");
        }
        final var updated = new ArrayList<>(checkpoints);
        updated.removeLast();
        return copy(start, finish, updated, leaderboard, failHeight, settings, now);
    }

    public Course withLeaderboard(LeaderboardLocation location, Instant now) {
        return copy(start, finish, checkpoints, Optional.of(Objects.requireNonNull(location, "location")),
                failHeight, settings, now);
    }

    public Course withoutLeaderboard(Instant now) {
        return copy(start, finish, checkpoints, Optional.empty(), failHeight, settings, now);
    }

    /**
     * The height isn't checked here; the constructor rejects NaN and infinities.
     */
    public Course withFailHeight(double height, Instant now) {
        return copy(start, finish, checkpoints, leaderboard, height, settings, now);
    }

    public Course withSettings(CourseSettings newSettings, Instant now) {
        return copy(start, finish, checkpoints, leaderboard, failHeight, Objects.requireNonNull(newSettings, "newSettings"), now);
    }

    /**
     * Every with-method goes through here, so id, names, world and createdAt carry over, and the
     * new updatedAt is checked against createdAt.
     */
    private Course copy(Optional<TriggerPoint> newStart,
                        Optional<BlockPosition> newFinish,
                        List<Checkpoint> newCheckpoints,
                        Optional<LeaderboardLocation> newLeaderboard,
                        double newFailHeight,
                        CourseSettings newSettings,
                        Instant now) {
        return new Course(id, name, normalizedName, world, newStart, newFinish, newCheckpoints, newLeaderboard,
                newFailHeight, newSettings, createdAt, Objects.requireNonNull(now, "now"));
    }

    private static String requireName(String name) {
        Objects.requireNonNull(name, "name");
        final var trimmed = name.trim();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException("Course name must not be blank");
        }
        if (trimmed.length() > MAX_NAME_LENGTH) {
            throw new IllegalArgumentException("Course name must not exceed " + MAX_NAME_LENGTH + " characters");
        }
        return trimmed;
    }

    /**
     * Recomputes the normalized form from the trimmed name and demands an exact match, so a record
     * built with any other lookup key is rejected.
     */
    private static String requireNormalizedName(String courseName, String normalizedName) {
        Objects.requireNonNull(normalizedName, "normalizedName");
        final var expected = normalizeName(courseName);
        if (!expected.equals(normalizedName)) {
            throw new IllegalArgumentException("normalizedName must equal the normalized course name");
        }
        return normalizedName;
    }

    /**
     * List position must equal order. Orders [1, 2, 3] pass, while [1, 3] fails at index 1 because
     * 3 is not 2.
     */
    private static void validateCheckpoints(UUID courseId, List<Checkpoint> checkpoints) {
        final var checkpointIds = new HashSet<UUID>();
        for (int index = 0; index < checkpoints.size(); index++) {
            final var checkpoint = checkpoints.get(index);
            if (!courseId.equals(checkpoint.courseId())) {
                throw new IllegalArgumentException("Checkpoint belongs to another course");
            }
            if (checkpoint.order() != index + 1) {
                throw new IllegalArgumentException("Checkpoint order must be contiguous and start at 1");
            }
            if (!checkpointIds.add(checkpoint.id())) {
                throw new IllegalArgumentException("Duplicate checkpoint id");
            }
        }
    }

    /**
     * Compares bare block positions within this one course; clashes across courses are left to
     * TriggerIndex. The finish is itself a position, while start and checkpoints contribute their
     * point's trigger block.
     */
    private static void validateTriggerUniqueness(Optional<TriggerPoint> start,
                                                  Optional<BlockPosition> finish,
                                                  List<Checkpoint> checkpoints) {
        final var triggers = new HashSet<BlockPosition>();
        start.ifPresent(point -> addUnique(triggers, point.trigger()));
        finish.ifPresent(point -> addUnique(triggers, point));
        for (Checkpoint checkpoint : checkpoints) {
            addUnique(triggers, checkpoint.point().trigger());
        }
    }

    /**
     * Set.add returns false on a repeat, which turns the first duplicate into an exception whose
     * message mentions triggers.
     */
    private static void addUnique(Set<BlockPosition> triggers, BlockPosition position) {
        if (!triggers.add(position)) {
            throw new IllegalArgumentException("Course trigger locations must be unique");
        }
    }
}
