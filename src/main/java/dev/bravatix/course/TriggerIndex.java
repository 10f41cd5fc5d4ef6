/*
 * Global lookup from block key to the course action triggered there, built from all courses at
 * once. build walks each course's start, then finish, then checkpoints in order. It fails with
 * TriggerConflictException on the first key seen twice, so a successful build shows every trigger
 * is unique across courses. Instances are immutable, and an index with no triggers is the shared
 * EMPTY.
 */
package dev.bravatix.course;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public final class TriggerIndex {
    private static final TriggerIndex EMPTY = new TriggerIndex(Map.of());
    private final Map<BlockKey, TriggerReference> triggers;

    private TriggerIndex(Map<BlockKey, TriggerReference> triggers) {
        this.triggers = Map.copyOf(triggers);
    }

    public static TriggerIndex empty() {
        return EMPTY;
    }

    public static TriggerIndex build(Collection<Course> courses) {
        Objects.requireNonNull(courses, "courses");
        final var triggers = new LinkedHashMap<BlockKey, TriggerReference>();
        for (Course course : courses) {
            addCourse(triggers, Objects.requireNonNull(course, "course"));
        }
        // Returns the shared EMPTY when nothing was added instead of allocating a new empty index.
        return triggers.isEmpty() ? EMPTY : new TriggerIndex(triggers);
    }

    public Optional<TriggerReference> find(BlockKey block) {
        return Optional.ofNullable(triggers.get(Objects.requireNonNull(block, "block")));
    }

    public int size() {
        return triggers.size();
    }

    private static void addCourse(Map<BlockKey, TriggerReference> triggers, Course course) {
        course.start().ifPresent(start -> add(triggers, BlockKey.of(course.world(), start.trigger()),
                TriggerReference.start(course.id())));
        course.finish().ifPresent(finish -> add(triggers, BlockKey.of(course.world(), finish),
                TriggerReference.finish(course.id())));
        for (Checkpoint checkpoint : course.checkpoints()) {
            add(triggers, BlockKey.of(course.world(), checkpoint.point().trigger()),
                    TriggerReference.checkpoint(course.id(), checkpoint.order()));
        }
    }

    private static void add(Map<BlockKey, TriggerReference> triggers,
                            BlockKey key,
                            TriggerReference reference) {
        // putIfAbsent keeps the first registration and returns it on a clash, so the exception
        // names the earlier owner as existing and the new one as conflicting.
        final var existing = triggers.putIfAbsent(key, reference);
        if (existing != null) {
            throw new TriggerConflictException(key, existing, reference);
        }
    }
}
