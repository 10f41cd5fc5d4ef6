/*
 * Hooks the BravaTix expansion into PlaceholderAPI only when that plugin is enabled, returning
 * false otherwise or when registration fails. close unregisters the expansion and forgets it, and
 * does nothing when initialize never created one.
 */
package dev.bravatix.placeholder;

import dev.bravatix.BravaTixPlugin;

import java.util.Objects;

public final class PlaceholderIntegration implements AutoCloseable {

    private final BravaTixPlugin plugin;
    private final PlaceholderService placeholders;
    private BravaTixPlaceholderExpansion expansion;

    public PlaceholderIntegration(BravaTixPlugin plugin, PlaceholderService placeholders) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.placeholders = Objects.requireNonNull(placeholders, "placeholders");
    }

    public boolean initialize() {
        if (!plugin.getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            return false;
        }

        // The expansion is kept even if register returns false, so close still calls unregister on
        // it.
        expansion = new BravaTixPlaceholderExpansion(plugin, placeholders);
        return expansion.register();
    }

    @Override
    public void close() {
        if (expansion != null) {
            expansion.unregister();
            expansion = null;
        }
    }
}
