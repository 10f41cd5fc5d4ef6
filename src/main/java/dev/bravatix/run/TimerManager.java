/*
 * Times runs with a NanoClock: the caller keeps the value from start() and later passes it to the
 * elapsed methods.
 */
package dev.bravatix.run;

import java.util.Objects;

public final class TimerManager {
    private final NanoClock clock;

    public TimerManager(NanoClock clock) {
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    public long start() {
        return clock.nanoTime();
    }

    public long elapsedNanos(long startedAtNanos) {
        // The result is clamped at zero, so a start later than the current reading gives 0.
        return Math.max(0L, clock.nanoTime() - startedAtNanos);
    }

    public long elapsedMillis(long startedAtNanos) {
        // The division truncates, so 1,999,999 ns gives 1 ms.
        return elapsedNanos(startedAtNanos) / 1_000_000L;
    }
}
