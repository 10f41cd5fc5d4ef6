// Stand-in server helper: plain text of components and short location descriptions for printed lines.
package standin;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Location;

public final class Text {
  private Text() {
  }

  public static String plain(Component component) {
    return PlainTextComponentSerializer.plainText().serialize(component);
  }

  public static String number(double value) {
    return BigDecimal.valueOf(Math.round(value * 1000D) / 1000D).stripTrailingZeros().toPlainString();
  }

  /** "world x y z" */
  public static String describe(Location l) {
    return l.getWorld().getName() + " " + number(l.getX()) + " " + number(l.getY()) + " " + number(l.getZ());
  }

  /** Prints "[hologram] action name at world x y z: line1 | line2". */
  public static void hologram(String action, String name, Location location, List<Component> lines) {
    org.bukkit.Bukkit.getServer().print("[hologram] " + action + " " + name + " at " + describe(location) + ": "
        + lines.stream().map(Text::plain).collect(Collectors.joining(" | ")));
  }
}
