// Stand-in for DecentHolograms: the static API, keeping holograms by name.
package eu.decentsoftware.holograms.api;

import eu.decentsoftware.holograms.api.holograms.Hologram;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Location;

public final class DHAPI {
  private static final Map<String, Hologram> HOLOGRAMS = new ConcurrentHashMap<>();

  private DHAPI() {
  }

  public static Hologram getHologram(String name) {
    return HOLOGRAMS.get(name);
  }

  /**
   * saveToFile is ignored here; DecentHolograms writes the new hologram to its saved files when it
   * is true.
   */
  public static Hologram createHologram(String name, Location location, boolean saveToFile, List<String> lines) {
    Hologram hologram = new Hologram(name, location, lines);
    if (HOLOGRAMS.putIfAbsent(name, hologram) != null) {
      throw new IllegalArgumentException("A hologram called " + name + " is already there");
    }
    hologram.print("created");
    return hologram;
  }

  public static void setHologramLines(Hologram hologram, List<String> lines) {
    hologram.setLines(lines);
    hologram.print("updated");
  }

  public static void moveHologram(Hologram hologram, Location location) {
    hologram.setLocation(location);
  }

  public static void removeHologram(String name) {
    Hologram hologram = HOLOGRAMS.remove(name);
    if (hologram != null) {
      hologram.print("removed");
    }
  }

  /** Stand-in only: forgets every hologram (DecentHolograms starting afresh). */
  public static void reset() {
    HOLOGRAMS.clear();
  }
}
