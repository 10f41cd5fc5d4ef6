/*
 * Bukkit player event carrying a course snapshot and a reason string, both required; it has no
 * cancel flag, so listeners only observe it.
 */
package dev.bravatix.api.event;

import dev.bravatix.api.model.CourseView;

import java.util.Objects;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

public final class ParkourIntegrityEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final CourseView course;
    private final String reason;

    public ParkourIntegrityEvent(final Player player, final CourseView course, final String reason) {
        super(player);
        this.course = Objects.requireNonNull(course, "course");
        // The reason must be non-null, so listeners can read it without a null check; an empty
        // string is still accepted.
        this.reason = Objects.requireNonNull(reason, "reason");
    }

    public CourseView course() {
        return course;
    }

    public String reason() {
        return reason;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
