// Stand-in for Paper's API: a particle type and the data class it needs (Void for none).
package org.bukkit;

public final class Particle {
  private final NamespacedKey key;
  private final Class<?> dataType;

  Particle(String key, Class<?> dataType) {
    this.key = NamespacedKey.minecraft(key);
    this.dataType = dataType;
  }

  public Class<?> getDataType() {
    return dataType;
  }

  public NamespacedKey getKey() {
    return key;
  }

  public record DustOptions(int rgb, float size) {}
}
