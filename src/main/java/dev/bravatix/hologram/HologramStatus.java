/*
 * Immutable snapshot of hologram state that rejects null or blank provider and adapter names, a
 * null lastFailure and negative counts.
 */
package dev.bravatix.hologram;

import java.util.Objects;

public record HologramStatus(String provider, String adapter, int configuredLeaderboards, int renderedHolograms,
                             String lastFailure) {
    /**
     * Unlike provider and adapter, lastFailure may be blank; HologramManager passes "none" when
     * nothing has failed.
     */
    public HologramStatus {
        provider = require(provider, "provider");
        adapter = require(adapter, "adapter");
        lastFailure = Objects.requireNonNull(lastFailure, "lastFailure");
        if (configuredLeaderboards < 0 || renderedHolograms < 0) {
            throw new IllegalArgumentException("hologram counts must not be negative");
        }
    }

    private static String require(String value, String name) {
        Objects.requireNonNull(value, name);
        if (value.isBlank()) {
            throw new IllegalArgumentException(name + " must not be blank");
        }
        return value;
    }
}
