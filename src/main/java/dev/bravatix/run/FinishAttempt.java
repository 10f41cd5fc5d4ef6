/*
 * Immutable result of trying to finish a run. The compact constructor requires FINISHED to carry
 * the run, and it requires every other status to carry zero elapsed time. The two factories build
 * the two valid shapes.
 */
package dev.bravatix.run;

import java.util.Objects;
import java.util.Optional;

public record FinishAttempt(FinishStatus status, Optional<ActiveRun> run, long elapsedMillis) {
    public FinishAttempt {
        Objects.requireNonNull(status, "status");
        // Reassigning the parameter stores the null-checked Optional in the record component.
        run = Objects.requireNonNull(run, "run");
        if (elapsedMillis < 0L) {
            throw new IllegalArgumentException("elapsedMillis must not be negative");
        }
        if (status == FinishStatus.FINISHED && run.isEmpty()) {
            throw new IllegalArgumentException("A finished attempt requires its run snapshot");
        }
        if (status != FinishStatus.FINISHED && elapsedMillis != 0L) {
            throw new IllegalArgumentException("Only finished attempts may contain elapsed time");
        }
    }

    /**
     * Example: unsuccessful(CHECKPOINTS_MISSING) gives an empty run and 0 ms; FINISHED is
     * rejected.
     */
    public static FinishAttempt unsuccessful(FinishStatus status) {
        if (status == FinishStatus.FINISHED) {
            throw new IllegalArgumentException("Use the finished factory for successful attempts");
        }
        return new FinishAttempt(status, Optional.empty(), 0L);
    }

    public static FinishAttempt finished(ActiveRun run, long elapsedMillis) {
        return new FinishAttempt(FinishStatus.FINISHED, Optional.of(run), elapsedMillis);
    }
}
