/*
 * Moves a player to a course position in the course's world and then resets their motion. The
 * player is marked in TeleportTracker as an internal move before the teleport, and the mark is
 * cleared if the teleport is refused. The method returns false when the world is not loaded or the
 * teleport fails, and true otherwise.
 */
package dev.bravatix.run;

import dev.bravatix.course.Course;
import dev.bravatix.course.Position;
import dev.bravatix.course.TeleportBehavior;
import dev.bravatix.integrity.TeleportTracker;

import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.util.Vector;

public final class TeleportService {
    private final TeleportTracker tracker;

    public TeleportService(TeleportTracker tracker) {
        this.tracker = Objects.requireNonNull(tracker, "tracker");
    }

    public boolean teleport(Player player, Course course, Position position) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(course, "course");
        Objects.requireNonNull(position, "position");
        // The world is looked up by UUID, and a null result means it is not loaded.
        World world = Bukkit.getWorld(course.world().uuid());
        if (world == null) {
            return false;
        }

        // Velocity is taken before the teleport so that PRESERVE_VELOCITY can restore the earlier
        // motion.
        Vector originalVelocity = player.getVelocity().clone();
        Location destination = new Location(
            world,
            position.x(),
            position.y(),
            position.z(),
            position.yaw(),
            position.pitch()
        );
        tracker.markInternal(player.getUniqueId());
        boolean teleported = player.teleport(destination, PlayerTeleportEvent.TeleportCause.PLUGIN);
        if (!teleported) {
            tracker.clear(player.getUniqueId());
            return false;
        }

        // Resetting fall distance keeps a fall built up before the move from being counted at the
        // destination.
        player.setFallDistance(0.0F);
        if (course.settings().teleportBehavior() == TeleportBehavior.PRESERVE_VELOCITY) {
            player.setVelocity(originalVelocity);
        } else {
            // Any behaviour other than PRESERVE_VELOCITY leaves the player standing still.
            player.setVelocity(new Vector());
        }
        return true;
    }
}
