/*
 * Checks a player's parkour run for conditions that should cancel it and returns the first one
 * found as an IntegrityReason, or empty. Each check applies only when both the course's integrity
 * flag and the global integrity setting are on. Settings are re-read from the config snapshot on
 * every call, so a reload takes effect at the next check. movement keeps a per-player count of
 * consecutive over-distance moves, which clear drops. notifyStaff messages online players holding
 * the notify permission.
 */
package dev.bravatix.integrity;

import dev.bravatix.config.ConfigManager;
import dev.bravatix.config.IntegritySettings;
import dev.bravatix.course.Course;
import dev.bravatix.presentation.MessageService;
import dev.bravatix.run.ActiveRun;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;

/** Detects cancellable cheat conditions during parkour runs. */
public final class IntegrityManager {
    private final ConfigManager configManager;
    private final MessageService messages;
    /**
     * Count of consecutive moves longer than the configured maximum, per player. Any move within
     * the limit resets it, and so does clear.
     */
    private final Map<UUID, Integer> movementStrikes = new ConcurrentHashMap<>();

    public IntegrityManager(ConfigManager configManager, MessageService messages) {
        this.configManager = Objects.requireNonNull(configManager, "configManager");
        this.messages = Objects.requireNonNull(messages, "messages");
    }

    public Optional<IntegrityReason> start(Player player, Course course) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(course, "course");
        // At start only the player's state is checked, since there is no movement yet.
        return enabled(course) ? state(player, settings()) : Optional.empty();
    }

    public Optional<IntegrityReason> movement(Player player, ActiveRun run, Location from, Location to) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(run, "run");
        Objects.requireNonNull(from, "from");
        Objects.requireNonNull(to, "to");
        if (!enabled(run.course())) {
            return Optional.empty();
        }
        IntegritySettings settings = settings();
        // State problems take priority over movement, so a flying player gets FLIGHT rather than a
        // movement strike.
        Optional<IntegrityReason> stateViolation = state(player, settings);
        if (stateViolation.isPresent()) {
            return stateViolation;
        }
        // A move between worlds is ignored and neither adds nor resets strikes.
        if (!Objects.equals(from.getWorld(), to.getWorld())) {
            return Optional.empty();
        }
        double maximum = settings.maximumMoveDistance();
        // Squared distances avoid a square root. With a maximum of 10, a 12-block move gives 144 >
        // 100 and counts as a strike.
        if (from.distanceSquared(to) <= maximum * maximum) {
            movementStrikes.remove(player.getUniqueId());
            return Optional.empty();
        }
        // merge starts the count at 1 or adds 1 to it. With movementStrikes set to 3, the third
        // over-limit move in a row is reported, and so is each later one until a short move resets
        // the count.
        int strikes = movementStrikes.merge(player.getUniqueId(), 1, Integer::sum);
        return strikes >= settings.movementStrikes() ? Optional.of(IntegrityReason.IMPOSSIBLE_MOVEMENT) : Optional.empty();
    }

    public Optional<IntegrityReason> gameMode(ActiveRun run, GameMode gameMode) {
        // Checks the game mode passed in, which may differ from the player's current mode.
        if (!enabled(run.course()) || !settings().cancelCreativeOrSpectator()) {
            return Optional.empty();
        }
        if (gameMode == GameMode.CREATIVE) {
            return Optional.of(IntegrityReason.CREATIVE_MODE);
        }
        if (gameMode == GameMode.SPECTATOR) {
            return Optional.of(IntegrityReason.SPECTATOR_MODE);
        }
        return Optional.empty();
    }

    public Optional<IntegrityReason> flight(ActiveRun run, boolean flying) {
        return enabled(run.course()) && settings().cancelFlight() && flying
                ? Optional.of(IntegrityReason.FLIGHT) : Optional.empty();
    }

    public Optional<IntegrityReason> externalTeleport(ActiveRun run) {
        return enabled(run.course()) && settings().cancelExternalTeleport()
                ? Optional.of(IntegrityReason.EXTERNAL_TELEPORT) : Optional.empty();
    }

    public void clear(UUID playerId) {
        movementStrikes.remove(Objects.requireNonNull(playerId, "playerId"));
    }

    public void notifyStaff(Player player, Course course, IntegrityReason reason) {
        if (!settings().notifyStaff()) {
            return;
        }
        for (Player staff : player.getServer().getOnlinePlayers()) {
            if (staff.hasPermission("bravatix.notify")) {
                // Player and course names are inserted unparsed, so their text shows literally
                // instead of being read as MiniMessage tags.
                messages.send(staff, "integrity.staff-notification", Placeholder.unparsed("player", player.getName()),
                        Placeholder.unparsed("course", course.name()), Placeholder.unparsed("reason", reason.key()));
            }
        }
    }

    private Optional<IntegrityReason> state(Player player, IntegritySettings settings) {
        // The order of checks sets priority when several apply: creative or spectator first, then
        // flight, vehicle and elytra.
        if (settings.cancelCreativeOrSpectator()) {
            if (player.getGameMode() == GameMode.CREATIVE) {
                return Optional.of(IntegrityReason.CREATIVE_MODE);
            }
            if (player.getGameMode() == GameMode.SPECTATOR) {
                return Optional.of(IntegrityReason.SPECTATOR_MODE);
            }
        }
        if (settings.cancelFlight() && player.isFlying()) {
            return Optional.of(IntegrityReason.FLIGHT);
        }
        if (settings.cancelVehicle() && player.isInsideVehicle()) {
            return Optional.of(IntegrityReason.VEHICLE);
        }
        if (settings.cancelElytra() && player.isGliding()) {
            return Optional.of(IntegrityReason.ELYTRA);
        }
        return Optional.empty();
    }

    private boolean enabled(Course course) {
        return course.settings().integrityEnabled() && settings().enabled();
    }

    private IntegritySettings settings() {
        return configManager.snapshot().pluginConfig().integrity();
    }
}
