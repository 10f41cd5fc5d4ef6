// Stand-in for Paper's API: a sound event.
package org.bukkit;

public final class Sound {
  private final NamespacedKey key;

  Sound(String key) {
    this.key = NamespacedKey.minecraft(key);
  }

  public NamespacedKey getKey() {
    return key;
  }
}
