// Stand-in for FancyHolograms: a hologram shown from its data.
package de.oliver.fancyholograms.api.hologram;

import de.oliver.fancyholograms.api.data.TextHologramData;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import standin.Text;

public final class Hologram {
  private final TextHologramData data;
  private boolean shown;

  public Hologram(TextHologramData data) {
    this.data = data;
  }

  public TextHologramData getData() {
    return data;
  }

  /** Shows the current data: the first time as created, then as updated. */
  public void forceUpdate() {
    print(shown ? "updated" : "created");
    shown = true;
  }

  public void print(String action) {
    Text.hologram(action, data.getName(), data.getLocation(),
        data.getText().stream().<Component>map(MiniMessage.miniMessage()::deserialize).toList());
  }
}
