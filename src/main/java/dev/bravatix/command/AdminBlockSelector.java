/*
 * Finds the pressure plate an administrator means when setting up a course trigger, and pairs that
 * block with the position a player is sent back to. It checks the block at the player's feet, then
 * the block below it, then the block the player is looking at, and stops at the first plate it
 * finds. For the first two cases the return position is the player's own location. For a plate
 * picked by looking at it, the return position is the plate's centre, keeping the player's facing.
 */
package dev.bravatix.command;

import dev.bravatix.course.BlockPosition;
import dev.bravatix.course.Position;
import dev.bravatix.course.TriggerPoint;

import java.util.Optional;

import org.bukkit.Location;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;

/** Resolves the plate targeted by administrator trigger-setup commands. */
public final class AdminBlockSelector {

  /**
   * Reach in blocks for the line-of-sight lookup, used only when the player is not standing on or
   * above a plate.
   */
  private static final int TARGET_DISTANCE = 5;
  /**
   * Height above the plate block's base for the return position of a plate picked by looking at
   * it.
   */
  private static final double REMOTE_RETURN_OFFSET = 0.125D;

  public Optional<PressurePlateSelection> select(Player player) {
    Location playerLocation = player.getLocation();
    Block feet = playerLocation.getBlock();
    // A plate shares the block the player's feet are in when the player stands on it, so this case
    // is checked first.
    if (isPressurePlate(feet)) {
      return Optional.of(selection(feet, toPosition(playerLocation)));
    }

    // Fallback for when the feet block is not a plate but the block directly under it is.
    Block below = feet.getRelative(BlockFace.DOWN);
    if (isPressurePlate(below)) {
      return Optional.of(selection(below, toPosition(playerLocation)));
    }

    // Yields null when no block lies within reach, which the null check below handles.
    Block targeted = player.getTargetBlockExact(TARGET_DISTANCE);
    if (targeted != null && isPressurePlate(targeted)) {
      return Optional.of(selection(targeted, centeredReturnPosition(targeted, playerLocation)));
    }
    return Optional.empty();
  }

  private static boolean isPressurePlate(Block block) {
    return Tag.PRESSURE_PLATES.isTagged(block.getType());
  }

  private static PressurePlateSelection selection(Block block, Position returnPosition) {
    return new PressurePlateSelection(
        block, new TriggerPoint(toBlockPosition(block), returnPosition));
  }

  private static BlockPosition toBlockPosition(Block block) {
    return new BlockPosition(block.getX(), block.getY(), block.getZ());
  }

  /**
   * Centres the return point on the plate. A plate at block 10, 64, -3 gives 10.5, 64.125, -2.5,
   * with the administrator's yaw and pitch kept.
   */
  private static Position centeredReturnPosition(Block block, Location playerLocation) {
    return new Position(
        block.getX() + 0.5D,
        block.getY() + REMOTE_RETURN_OFFSET,
        block.getZ() + 0.5D,
        playerLocation.getYaw(),
        playerLocation.getPitch());
  }

  private static Position toPosition(Location location) {
    return new Position(
        location.getX(),
        location.getY(),
        location.getZ(),
        location.getYaw(),
        location.getPitch());
  }

  /**
   * Pairs the chosen plate block with the trigger built from it: the plate's block coordinates
   * plus the return position.
   */
  public record PressurePlateSelection(Block block, TriggerPoint point) {}
}
