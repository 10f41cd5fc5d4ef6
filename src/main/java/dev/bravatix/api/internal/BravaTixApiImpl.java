/*
 * Implements the public API by reading from the course and run managers and converting each
 * internal object into an immutable view record. Nothing is cached, so every call reflects the
 * managers' state at that moment.
 */
package dev.bravatix.api.internal;

import dev.bravatix.api.BravaTixApi;
import dev.bravatix.api.model.CourseView;
import dev.bravatix.api.model.ParkourRunView;
import dev.bravatix.course.CourseManager;
import dev.bravatix.run.PlayerRunManager;

import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public final class BravaTixApiImpl implements BravaTixApi {
    private final CourseManager courses;
    private final PlayerRunManager runs;

    public BravaTixApiImpl(final CourseManager courses, final PlayerRunManager runs) {
        this.courses = Objects.requireNonNull(courses, "courses");
        this.runs = Objects.requireNonNull(runs, "runs");
    }

    @Override
    public Collection<CourseView> courses() {
        // Stream.toList gives an unmodifiable list, built fresh on each call.
        return courses.courses().stream().map(CourseView::from).toList();
    }

    @Override
    public Optional<CourseView> findCourse(final String name) {
        return courses.findByName(name).map(CourseView::from);
    }

    @Override
    public Optional<ParkourRunView> activeRun(final UUID playerId) {
        // Elapsed time is computed once here, so the returned view is a snapshot that does not
        // advance afterwards.
        return runs.find(playerId).map(run -> ParkourRunView.from(run, runs.elapsedMillis(run)));
    }

    @Override
    public boolean isRunning(final UUID playerId) {
        return runs.hasActiveRun(playerId);
    }
}
