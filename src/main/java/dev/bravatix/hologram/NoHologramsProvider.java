/*
 * Backend that ignores every call, used when no hologram plugin is usable. HologramManager
 * recognises it by its name "None".
 */
package dev.bravatix.hologram;

import java.util.UUID;

public final class NoHologramsProvider implements HologramProvider {
    @Override
    public String name() {
        return "None";
    }

    @Override
    public void createOrUpdate(UUID courseId, HologramRender render) {
        // No-op.
    }

    @Override
    public void remove(UUID courseId) {
        // No-op.
    }

    @Override
    public void close() {
        // Nothing to release.
    }
}
