package dev.bravatix.run;

/** Receives active-run count changes while the server thread is mutating run state. */
@FunctionalInterface
public interface RunActivityListener {

    /** Called with the new current active-run count. */
    void activeRunCountChanged(int activeRunCount);
}
