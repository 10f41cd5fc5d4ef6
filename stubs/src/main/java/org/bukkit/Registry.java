// Stand-in for Paper's API: keyed registries of particles and sounds.
package org.bukkit;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

public final class Registry<T> implements Iterable<T> {
  /**
   * Only these five particles and five sounds are registered here, so any other vanilla key gives
   * null from get, unlike on a server.
   */
  public static final Registry<Particle> PARTICLE_TYPE = new Registry<>(Particle::getKey, Stream.of(
      "happy_villager", "end_rod", "flame", "cloud", "totem_of_undying").map(Particle::new));
  public static final Registry<Sound> SOUND_EVENT = new Registry<>(Sound::getKey, Stream.of(
      "entity.experience_orb.pickup", "entity.player.levelup", "block.note_block.pling",
      "ui.toast.challenge_complete", "block.note_block.bass").map(Sound::new));

  private final Map<NamespacedKey, T> entries = new LinkedHashMap<>();
  private final Function<T, NamespacedKey> keyOf;

  private Registry(Function<T, NamespacedKey> keyOf, Stream<T> values) {
    this.keyOf = keyOf;
    values.forEach(value -> entries.put(keyOf.apply(value), value));
  }

  public T get(NamespacedKey key) {
    return entries.get(key);
  }

  public NamespacedKey getKey(T value) {
    return value == null ? null : keyOf.apply(value);
  }

  @Override
  public Iterator<T> iterator() {
    return entries.values().iterator();
  }
}
