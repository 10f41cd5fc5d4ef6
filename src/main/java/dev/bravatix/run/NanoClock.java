/*
 * Supplies nanosecond timestamps; system() delegates to System.nanoTime.
 */
package dev.bravatix.run;

@FunctionalInterface
public interface NanoClock {
    long nanoTime();

    static NanoClock system() {
        return System::nanoTime;
    }
}
