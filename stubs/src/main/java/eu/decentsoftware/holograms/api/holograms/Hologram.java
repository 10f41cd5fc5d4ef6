// Stand-in for DecentHolograms: a named hologram with legacy-formatted lines.
package eu.decentsoftware.holograms.api.holograms;

import java.util.List;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.Location;
import standin.Text;

public class Hologram {
  private final String name;
  private Location location;
  private List<String> lines;

  public Hologram(String name, Location location, List<String> lines) {
    this.name = name;
    this.location = location.clone();
    this.lines = List.copyOf(lines);
  }

  public void setLocation(Location location) { this.location = location.clone(); }
  public void setLines(List<String> lines) { this.lines = List.copyOf(lines); }

  /**
   * Stub-only: reports the action with the lines decoded from legacy section-sign codes instead of
   * showing anything.
   */
  public void print(String action) {
    Text.hologram(action, name, location,
        lines.stream().<Component>map(LegacyComponentSerializer.legacySection()::deserialize).toList());
  }
}
