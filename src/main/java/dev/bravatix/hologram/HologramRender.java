package dev.bravatix.hologram;

import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;

/**
 * What a provider draws for one course: where, which lines, and how the text is shown.
 */
public record HologramRender(Location location, List<Component> lines, boolean textShadow, boolean seeThrough) {
    public HologramRender {
        Objects.requireNonNull(location, "location");
        lines = List.copyOf(lines);
    }
}
