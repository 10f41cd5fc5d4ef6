/*
 * Turns a course and its ranked entries into display lines for a leaderboard, using MiniMessage
 * templates read from the current config snapshot. The first line is always the title with the
 * course name. After it comes either a single empty-state line or one line per entry, each
 * carrying the rank, the player name and the formatted best time. The returned list is
 * unmodifiable.
 */
package dev.bravatix.presentation;

import dev.bravatix.config.ConfigManager;
import dev.bravatix.config.LeaderboardSettings;
import dev.bravatix.course.Course;
import dev.bravatix.record.LeaderboardEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

public final class LeaderboardFormatter
{
    private final ConfigManager configManager;
    private final MiniMessage miniMessage;
    private final TimeFormatter timeFormatter;

    public LeaderboardFormatter(
            final ConfigManager configManager,
            final MiniMessage miniMessage,
            final TimeFormatter timeFormatter
    )
    {
        this.configManager = Objects.requireNonNull(configManager, "configManager");
        this.miniMessage = Objects.requireNonNull(miniMessage, "miniMessage");
        this.timeFormatter = Objects.requireNonNull(timeFormatter, "timeFormatter");
    }

    public List<Component> format(
            final Course course,
            final List<LeaderboardEntry> entries
    )
    {
        Objects.requireNonNull(course, "course");
        Objects.requireNonNull(entries, "entries");

        // Settings are read on every call, so a config reload takes effect on the next format
        // without rebuilding this formatter.
        final LeaderboardSettings settings = this.configManager.snapshot().pluginConfig().leaderboard();
        // Capacity is the entry count plus one for the title, which exactly fits the non-empty
        // case.
        final List<Component> lines = new ArrayList<>(entries.size() + 1);
        // Placeholder.unparsed inserts the course name as literal text, so any tag-like text in
        // the name is shown rather than rendered.
        lines.add(this.miniMessage.deserialize(settings.hologramTitle(), Placeholder.unparsed("course", course.name())));

        if (entries.isEmpty())
        {
            // The empty template gets no placeholders, so it cannot refer to the course name.
            lines.add(this.miniMessage.deserialize(settings.hologramEmpty()));

            return List.copyOf(lines);
        }

        final String timeFormat = this.configManager.snapshot().pluginConfig().timeFormat();
        for (final LeaderboardEntry entry : entries)
        {
            // Example: a rank 3 entry for a 62_030 ms best time fills <rank> with "3" and <time>
            // with whatever the configured time template produces, such as "01:02.030" for
            // "<minutes>:<seconds>.<milliseconds>".
            lines.add(this.miniMessage.deserialize(
                    settings.hologramEntry(),
                    Placeholder.unparsed("rank", Integer.toString(entry.rank())),
                    Placeholder.unparsed("player", entry.record().playerName()),
                    Placeholder.unparsed("time", this.timeFormatter.format(entry.record().bestTimeMillis(), timeFormat))
            ));
        }

        return List.copyOf(lines);
    }
}
