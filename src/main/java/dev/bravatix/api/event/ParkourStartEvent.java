/*
 * Carries the player and the course view for a run that is about to begin, as a Bukkit player
 * event. The course must be non-null at construction. Cancellation starts false and is read back
 * by whoever fires the event. Bukkit finds this event's listeners through the static handler list,
 * which getHandlers also returns.
 */
package dev.bravatix.api.event;

import dev.bravatix.api.model.CourseView;

import java.util.Objects;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * Cancellable, so a listener can veto the start by calling setCancelled(true).
 */
public final class ParkourStartEvent extends PlayerEvent implements Cancellable {
    /**
     * One list for all instances of this event type; Bukkit needs the static getHandlerList beside
     * getHandlers to register listeners.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final CourseView course;
    private boolean cancelled;

    public ParkourStartEvent(final Player player, final CourseView course) {
        super(player);
        this.course = Objects.requireNonNull(course, "course");
    }

    public CourseView course() {
        return course;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(final boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
