/*
 * Callback told the id of a course that changed.
 */
package dev.bravatix.course;

import java.util.UUID;

@FunctionalInterface
public interface CourseChangeListener {
    void courseChanged(UUID courseId);
}
