/*
 * Forwards Bukkit player events to the ParkourController for players taking part in a run.
 * Movement, game mode, flight and teleport events are skipped when cancelled or when
 * PlayerRunManager reports no active run for the player. Quit, world change and death are
 * forwarded for every player, cancelled or not, so the controller decides whether a run is
 * affected. Teleports for which TeleportTracker.consumeInternal returns true are dropped before
 * the run check, so only other teleports reach handleExternalTeleport. Every handler runs at
 * MONITOR priority, after other listeners have settled the event.
 */
package dev.bravatix.listener;

import dev.bravatix.integrity.TeleportTracker;
import dev.bravatix.run.ParkourController;
import dev.bravatix.run.PlayerRunManager;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;

public final class ActiveRunListener implements Listener {

    private final ParkourController controller;
    private final PlayerRunManager runs;
    private final TeleportTracker teleportTracker;

    public ActiveRunListener(
            ParkourController controller,
            PlayerRunManager runs,
            TeleportTracker teleportTracker
    ) {
        this.controller = Objects.requireNonNull(controller, "controller");
        this.runs = Objects.requireNonNull(runs, "runs");
        this.teleportTracker = Objects.requireNonNull(teleportTracker, "teleportTracker");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        // The cheap UUID lookup comes first, so players who are not in a run never reach the
        // controller.
        if (!runs.hasActiveRun(player.getUniqueId())) {
            return;
        }

        Location destination = event.getTo();
        // A move event can carry a null destination; such events are skipped rather than passed
        // on.
        if (destination != null) {
            controller.handleMovement(player, event.getFrom(), destination);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGameMode(PlayerGameModeChangeEvent event) {
        if (runs.hasActiveRun(event.getPlayer().getUniqueId())) {
            controller.handleGameModeChange(event.getPlayer(), event.getNewGameMode());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFlight(PlayerToggleFlightEvent event) {
        if (runs.hasActiveRun(event.getPlayer().getUniqueId())) {
            controller.handleFlightToggle(event.getPlayer(), event.isFlying());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        Player player = event.getPlayer();
        // The tracker is queried before the run check, so it is called for every uncancelled
        // teleport, including players with no active run.
        if (teleportTracker.consumeInternal(player.getUniqueId())) {
            return;
        }

        if (runs.hasActiveRun(player.getUniqueId())) {
            controller.handleExternalTeleport(player);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // Not filtered by run state or cancellation; the controller receives every quit.
        controller.handleQuit(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(PlayerChangedWorldEvent event) {
        controller.cancelForWorldChange(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        controller.handleDeath(event.getEntity());
    }
}
