/*
 * Bukkit player event reporting a failed attempt on a course, with two flags set by the firing
 * code: whether the player was recovered and whether the run timer was reset. It has no cancel
 * flag, so listeners can only observe it.
 */
package dev.bravatix.api.event;

import dev.bravatix.api.model.CourseView;

import java.util.Objects;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

public final class ParkourFailEvent extends PlayerEvent {
    /**
     * Static list returned by both getHandlers and getHandlerList, as Bukkit's event registration
     * expects.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final CourseView course;
    private final boolean recovered;
    private final boolean timerReset;

    public ParkourFailEvent(final Player player, final CourseView course, final boolean recovered,
                            final boolean timerReset) {
        super(player);
        this.course = Objects.requireNonNull(course, "course");
        this.recovered = recovered;
        this.timerReset = timerReset;
    }

    public CourseView course() {
        return course;
    }

    public boolean recovered() {
        return recovered;
    }

    public boolean timerReset() {
        return timerReset;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
