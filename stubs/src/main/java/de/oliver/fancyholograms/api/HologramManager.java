// Stand-in for FancyHolograms: the holograms by name.
package de.oliver.fancyholograms.api;

import de.oliver.fancyholograms.api.data.TextHologramData;
import de.oliver.fancyholograms.api.hologram.Hologram;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public final class HologramManager {
  private final Map<String, Hologram> holograms = new ConcurrentHashMap<>();

  public Optional<Hologram> getHologram(String name) {
    return Optional.ofNullable(holograms.get(name));
  }

  public Hologram create(TextHologramData data) {
    return new Hologram(data);
  }

  public void addHologram(Hologram hologram) {
    holograms.put(hologram.getData().getName(), hologram);
  }

  public void removeHologram(Hologram hologram) {
    // The stub removes a hologram only while this same instance is registered under its name, and
    // records that as an output line.
    if (holograms.remove(hologram.getData().getName(), hologram)) {
      hologram.print("removed");
    }
  }
}
