// Stand-in for Paper's API: a particle type and the data class it needs (Void for none).
package org.bukkit;

public final class Particle {
  private final NamespacedKey key;

  Particle(String key) {
    this.key = NamespacedKey.minecraft(key);
  }

  /** None of the stand-in's particles takes data. */
  public Class<?> getDataType() {
    return Void.class;
  }

  public NamespacedKey getKey() {
    return key;
  }
}
