// Stand-in for Paper's API: a position with rotation in a world.
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.util.Vector;

/**
 * Two locations that both lack a world give a distance here, where Paper throws
 * IllegalArgumentException for a null world.
 */
public class Location implements Cloneable {
  private World world;
  private double x;
  private double y;
  private double z;
  private float yaw;
  private float pitch;

  public Location(World world, double x, double y, double z) {
    this(world, x, y, z, 0F, 0F);
  }

  public Location(World world, double x, double y, double z, float yaw, float pitch) {
    this.world = world;
    this.x = x;
    this.y = y;
    this.z = z;
    this.yaw = yaw;
    this.pitch = pitch;
  }

  public World getWorld() { return world; }
  public double getX() { return x; }
  public double getY() { return y; }
  public double getZ() { return z; }
  public float getYaw() { return yaw; }
  public float getPitch() { return pitch; }
  public int getBlockX() { return (int) Math.floor(x); }
  public int getBlockY() { return (int) Math.floor(y); }
  public int getBlockZ() { return (int) Math.floor(z); }

  public Block getBlock() {
    return world.getBlockAt(getBlockX(), getBlockY(), getBlockZ());
  }

  public Location add(double dx, double dy, double dz) {
    x += dx;
    y += dy;
    z += dz;
    return this;
  }

  public double distanceSquared(Location other) {
    if (other.world != world) {
      throw new IllegalArgumentException("Both locations must be in one world");
    }
    return (x - other.x) * (x - other.x) + (y - other.y) * (y - other.y) + (z - other.z) * (z - other.z);
  }

  /** The unit vector this location faces: yaw 0 is +Z, yaw 90 is -X, pitch 90 is straight down. */
  public Vector getDirection() {
    double yawRad = Math.toRadians(yaw);
    double pitchRad = Math.toRadians(pitch);
    double horizontal = Math.cos(pitchRad);
    return new Vector(-horizontal * Math.sin(yawRad), -Math.sin(pitchRad), horizontal * Math.cos(yawRad));
  }

  @Override
  public Location clone() {
    return new Location(world, x, y, z, yaw, pitch);
  }
}
