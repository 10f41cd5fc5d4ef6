/*
 * Bukkit player event carrying a course snapshot, a checkpoint number and a checkpoint total,
 * which listeners may cancel through the stored flag. The code that fires it decides what a cancel
 * means by reading isCancelled afterwards.
 */
package dev.bravatix.api.event;

import dev.bravatix.api.model.CourseView;

import java.util.Objects;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

public final class ParkourCheckpointEvent extends PlayerEvent implements Cancellable {
    /**
     * One handler list is shared by every instance, and Bukkit needs the static getHandlerList
     * below to register listeners for this event type.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final CourseView course;
    private final int checkpoint;
    private final int total;
    private boolean cancelled;

    public ParkourCheckpointEvent(final Player player, final CourseView course, final int checkpoint,
                                  final int total) {
        super(player);
        this.course = Objects.requireNonNull(course, "course");
        // Checkpoint and total are stored as given, with no check on range or on their order
        // relative to each other.
        this.checkpoint = checkpoint;
        this.total = total;
    }

    public CourseView course() {
        return course;
    }

    public int checkpoint() {
        return checkpoint;
    }

    public int total() {
        return total;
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
