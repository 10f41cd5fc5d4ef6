/*
 * Categories of failure reported through CourseOperationException.
 */
package dev.bravatix.course;

public enum CourseOperationReason {
    NOT_INITIALIZED,
    ALREADY_EXISTS,
    NOT_FOUND,
    BUSY,
    TRIGGER_CONFLICT,
    INVALID_COURSE
}
