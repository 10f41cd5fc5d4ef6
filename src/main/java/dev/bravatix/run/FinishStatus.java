/*
 * Outcomes a finish attempt can report; only FINISHED carries a time.
 */
package dev.bravatix.run;

public enum FinishStatus {
    FINISHED,
    CHECKPOINTS_MISSING,
    WRONG_COURSE,
    NO_ACTIVE_RUN
}
