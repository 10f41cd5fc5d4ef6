/*
 * Exposes run data to PlaceholderAPI by mapping each %bravatix_<param>% request to one
 * PlaceholderService query. The parameter is lowercased with Locale.ROOT before matching, so
 * "TIME_MS" and "time_ms" resolve alike. A null player yields "-", and an unknown parameter yields
 * null, which PlaceholderAPI treats as an unrecognised placeholder. Author and version come from
 * the plugin's metadata, and persist returning true keeps the expansion registered when
 * PlaceholderAPI reloads.
 */
package dev.bravatix.placeholder;

import dev.bravatix.BravaTixPlugin;

import java.util.Locale;
import java.util.Objects;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;

public final class BravaTixPlaceholderExpansion extends PlaceholderExpansion {

    private final BravaTixPlugin plugin;
    private final PlaceholderService placeholders;

    public BravaTixPlaceholderExpansion(BravaTixPlugin plugin, PlaceholderService placeholders) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.placeholders = Objects.requireNonNull(placeholders, "placeholders");
    }

    @Override
    public @NotNull String getAuthor() {
        // Two listed authors come out as "A, B"; an empty author list gives an empty string.
        return String.join(", ", plugin.getPluginMeta().getAuthors());
    }

    @Override
    public @NotNull String getIdentifier() {
        // Placeholders take the form %bravatix_<param>%.
        return "bravatix";
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getPluginMeta().getVersion();
    }

    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        if (player == null) {
            return "-";
        }

        // Every case looks up the player's UUID, so offline players get answers from the same
        // per-UUID data as online ones.
        return switch (params.toLowerCase(Locale.ROOT)) {
            case "course" -> placeholders.course(player.getUniqueId());
            case "time" -> placeholders.time(player.getUniqueId());
            case "time_ms" -> placeholders.timeMillis(player.getUniqueId());
            case "best" -> placeholders.best(player.getUniqueId());
            case "best_ms" -> placeholders.bestMillis(player.getUniqueId());
            case "rank" -> placeholders.rank(player.getUniqueId());
            case "checkpoint" -> placeholders.checkpoint(player.getUniqueId());
            case "checkpoints" -> placeholders.checkpoints(player.getUniqueId());
            case "status" -> placeholders.status(player.getUniqueId());
            default -> null;
        };
    }
}
