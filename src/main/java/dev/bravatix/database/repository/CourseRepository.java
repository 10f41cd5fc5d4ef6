/*
 * Declares asynchronous storage for courses: list them all, look one up by id or by normalized
 * name, save one, and delete by id. Every operation returns a CompletableFuture.
 */
package dev.bravatix.database.repository;

import dev.bravatix.course.Course;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Lookups return an empty Optional when nothing matches, and delete reports its outcome as a
 * Boolean.
 */
public interface CourseRepository {

    CompletableFuture<List<Course>> findAll();

    CompletableFuture<Optional<Course>> findById(
            UUID courseId
    );

    CompletableFuture<Optional<Course>> findByNormalizedName(
            String normalizedName
    );

    CompletableFuture<Void> save(
            Course course
    );

    CompletableFuture<Boolean> delete(
            UUID courseId
    );
}
