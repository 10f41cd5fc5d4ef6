// Stand-in for Paper's API: named sets of materials.
package org.bukkit;

import java.util.Set;

public final class Tag<T> {
  /**
   * A server's tag also holds the wooden and polished blackstone plates, not only these four.
   */
  public static final Tag<Material> PRESSURE_PLATES = new Tag<>(Set.of(Material.STONE_PRESSURE_PLATE,
      Material.OAK_PRESSURE_PLATE, Material.LIGHT_WEIGHTED_PRESSURE_PLATE, Material.HEAVY_WEIGHTED_PRESSURE_PLATE));
  private final Set<T> values;

  private Tag(Set<T> values) {
    this.values = values;
  }

  public boolean isTagged(T value) {
    return values.contains(value);
  }
}
