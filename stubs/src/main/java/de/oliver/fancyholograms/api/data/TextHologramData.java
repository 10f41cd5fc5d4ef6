// Stand-in for FancyHolograms: what a text hologram shows and where.
package de.oliver.fancyholograms.api.data;

import java.util.List;
import org.bukkit.Location;

public final class TextHologramData {
  private final String name;
  private Location location;
  private List<String> text = List.of();
  private boolean persistent = true;
  private boolean textShadow;
  private boolean seeThrough;

  public TextHologramData(String name, Location location) {
    this.name = name;
    this.location = location.clone();
  }

  public String getName() { return name; }
  public Location getLocation() { return location.clone(); }
  public void setLocation(Location location) { this.location = location.clone(); }
  public List<String> getText() { return text; }
  public void setText(List<String> text) { this.text = List.copyOf(text); }
  /**
   * The stub stores persistence, shadow and see-through, but nothing reads them, so the printed
   * output never shows them.
   */
  public void setPersistent(boolean persistent) { this.persistent = persistent; }
  public void setTextShadow(boolean textShadow) { this.textShadow = textShadow; }
  public void setSeeThrough(boolean seeThrough) { this.seeThrough = seeThrough; }
}
