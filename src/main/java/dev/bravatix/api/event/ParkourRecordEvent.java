/*
 * Bukkit player event announcing a recorded time on a course, with the player's previous best and
 * a rank both optional. Optional wrappers stand in for absent values, so neither of those fields
 * is ever null.
 */
package dev.bravatix.api.event;

import dev.bravatix.api.model.CourseView;

import java.util.Objects;
import java.util.OptionalInt;
import java.util.OptionalLong;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

public final class ParkourRecordEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final CourseView course;
    private final long timeMillis;
    /**
     * Empty means no previous best was given; the constructor rejects null, so callers pass
     * OptionalLong.empty() instead.
     */
    private final OptionalLong previousBestMillis;
    /**
     * Same rule as previousBestMillis: use OptionalInt.empty() when no rank is known, never null.
     */
    private final OptionalInt rank;

    public ParkourRecordEvent(final Player player, final CourseView course, final long timeMillis,
                              final OptionalLong previousBestMillis, final OptionalInt rank) {
        super(player);
        this.course = Objects.requireNonNull(course, "course");
        this.timeMillis = timeMillis;
        this.previousBestMillis = Objects.requireNonNull(previousBestMillis, "previousBestMillis");
        this.rank = Objects.requireNonNull(rank, "rank");
    }

    public CourseView course() { return course; }

    public long timeMillis() { return timeMillis; }

    public OptionalLong previousBestMillis() { return previousBestMillis; }

    public OptionalInt rank() { return rank; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
