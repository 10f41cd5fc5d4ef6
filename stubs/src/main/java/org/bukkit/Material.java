// Stand-in for Paper's API: the block materials the stand-in world knows.
package org.bukkit;

public enum Material {
  AIR, STONE_PRESSURE_PLATE, OAK_PRESSURE_PLATE, LIGHT_WEIGHTED_PRESSURE_PLATE, HEAVY_WEIGHTED_PRESSURE_PLATE;

  public boolean isAir() {
    return this == AIR;
  }
}
