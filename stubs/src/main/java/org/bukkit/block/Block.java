// Stand-in for Paper's API: one block position in a world.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;

/**
 * Unlike Bukkit's Block interface, this is a final class here that reads its type from the world
 * on each call.
 */
public final class Block {
  private final World world;
  private final int x;
  private final int y;
  private final int z;

  public Block(World world, int x, int y, int z) {
    this.world = world;
    this.x = x;
    this.y = y;
    this.z = z;
  }

  public World getWorld() { return world; }
  public int getX() { return x; }
  public int getY() { return y; }
  public int getZ() { return z; }

  public Material getType() {
    return world.getType(x, y, z);
  }

  public Block getRelative(BlockFace face) {
    return world.getBlockAt(x + face.getModX(), y + face.getModY(), z + face.getModZ());
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z;
  }

  @Override
  public int hashCode() {
    return ((x * 31) + y) * 31 + z;
  }

  @Override
  public String toString() {
    return "Block{" + world.getName() + " " + x + "," + y + "," + z + " " + getType() + "}";
  }
}
