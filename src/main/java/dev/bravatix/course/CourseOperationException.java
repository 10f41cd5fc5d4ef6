/*
 * Unchecked exception carrying a required CourseOperationReason, so callers branch on the reason
 * instead of parsing the message; one constructor also keeps the underlying cause.
 */
package dev.bravatix.course;

import java.util.Objects;

public final class CourseOperationException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final CourseOperationReason reason;

    public CourseOperationException(CourseOperationReason reason, String message) {
        super(message);
        this.reason = Objects.requireNonNull(reason, "reason");
    }

    public CourseOperationException(CourseOperationReason reason, String message, Throwable cause) {
        super(message, cause);
        this.reason = Objects.requireNonNull(reason, "reason");
    }

    public CourseOperationReason reason() {
        return reason;
    }
}
