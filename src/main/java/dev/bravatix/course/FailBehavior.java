package dev.bravatix.course;

import java.util.Locale;

/**
 * What a fall below the fail height does to a run.
 */
public enum FailBehavior {
    LATEST_CHECKPOINT,
    COURSE_START,
    END_ATTEMPT,
    NONE;

    /**
     * Reads config and command values such as "latest-checkpoint" as well as the stored name().
     */
    public static FailBehavior parse(String value) {
        if (value == null) {
            throw new IllegalArgumentException("Fail behavior is missing");
        }
        return valueOf(value.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
    }
}
