/*
 * Outcomes of recording a checkpoint; ActiveRun itself returns only the first three.
 */
package dev.bravatix.run;

public enum CheckpointProgress {
    REACHED,
    ALREADY_REACHED,
    OUT_OF_ORDER,
    WRONG_COURSE,
    NO_ACTIVE_RUN
}
