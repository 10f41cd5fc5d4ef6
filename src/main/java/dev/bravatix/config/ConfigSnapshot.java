/*
 * Pairs the parsed plugin settings with the language bundle. Neither part may be null, so every
 * snapshot is complete.
 */
package dev.bravatix.config;

import java.util.Objects;

public record ConfigSnapshot(
        PluginConfig pluginConfig,
        LanguageBundle language
) {

    public ConfigSnapshot {
        Objects.requireNonNull(pluginConfig, "pluginConfig");
        Objects.requireNonNull(language, "language");
    }
}
