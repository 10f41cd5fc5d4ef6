// Stand-in for Paper's API: a 3D vector.
package org.bukkit.util;

public class Vector implements Cloneable {
  /**
   * Unlike Bukkit's mutable Vector, coordinates here never change.
   */
  private final double x;
  private final double y;
  private final double z;

  public Vector() {
    this(0, 0, 0);
  }

  public Vector(double x, double y, double z) {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  public double getX() { return x; }
  public double getY() { return y; }
  public double getZ() { return z; }

  @Override
  public Vector clone() {
    return new Vector(x, y, z);
  }
}
