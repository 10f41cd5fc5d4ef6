/*
 * Holds the plugin's lifecycle stage atomically, starting at NEW; transition changes it only from
 * an expected stage, while fail forces FAILED from any stage.
 */
package dev.bravatix.bootstrap;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

public final class PluginStateController {
    private final AtomicReference<PluginState> state = new AtomicReference<>(PluginState.NEW);

    public PluginState current() {
        return this.state.get();
    }

    public boolean isReady() {
        return this.current() == PluginState.READY;
    }

    public void transition(final PluginState expected, final PluginState next) {
        Objects.requireNonNull(expected, "expected");
        Objects.requireNonNull(next, "next");
        // Check and change happen as one atomic step, so of two callers moving from the same stage
        // only one succeeds.
        if (!this.state.compareAndSet(expected, next)) {
            throw new IllegalStateException("Expected plugin state " + expected + " but was " + this.state.get());
        }
    }

    public void fail() {
        this.state.set(PluginState.FAILED);
    }
}
