/*
 * Tests for the main thread and queues tasks to run on it.
 */
package dev.bravatix.bootstrap;

public interface MainThreadExecutor {
    boolean isMainThread();
    void execute(Runnable task);
}
