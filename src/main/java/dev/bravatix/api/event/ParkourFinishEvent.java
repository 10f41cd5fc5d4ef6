/*
 * Bukkit player event announcing a finished course together with the run's elapsed time in
 * milliseconds; it is not cancellable.
 */
package dev.bravatix.api.event;

import dev.bravatix.api.model.CourseView;

import java.util.Objects;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

public final class ParkourFinishEvent extends PlayerEvent {
    /**
     * Shared by all instances so Bukkit can find it through the static getHandlerList.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final CourseView course;
    private final long elapsedMillis;

    public ParkourFinishEvent(final Player player, final CourseView course, final long elapsedMillis) {
        super(player);
        this.course = Objects.requireNonNull(course, "course");
        // Elapsed time is kept as passed in; no check rejects zero or negative values.
        this.elapsedMillis = elapsedMillis;
    }

    public CourseView course() {
        return course;
    }

    public long elapsedMillis() {
        return elapsedMillis;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
