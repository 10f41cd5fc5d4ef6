/*
 * Listens for physical interactions, such as a player stepping on a pressure plate. It looks the
 * block up in the course trigger index by world UUID and block coordinates. A match is handed to
 * the controller with the player; other blocks are ignored.
 */
package dev.bravatix.listener;

import dev.bravatix.course.BlockKey;
import dev.bravatix.course.BlockPosition;
import dev.bravatix.course.CourseManager;
import dev.bravatix.run.ParkourController;

import java.util.Objects;

import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;

/**
 * Hands a player stepping on a registered trigger plate to the controller.
 */
public final class TriggerListener implements Listener {
    private final CourseManager courses;
    private final ParkourController controller;

    public TriggerListener(CourseManager courses, ParkourController controller) {
        this.courses = Objects.requireNonNull(courses, "courses");
        this.controller = Objects.requireNonNull(controller, "controller");
    }

    @EventHandler
    public void onPlate(PlayerInteractEvent event) {
        Block block = event.getClickedBlock();
        // Clicks also fire this event; only PHYSICAL means the block was stepped on.
        if (event.getAction() != Action.PHYSICAL || block == null) {
            return;
        }
        BlockKey key = new BlockKey(block.getWorld().getUID(),
                new BlockPosition(block.getX(), block.getY(), block.getZ()));
        courses.triggerIndex().find(key).ifPresent(trigger -> controller.handleTrigger(event.getPlayer(), trigger));
    }
}
