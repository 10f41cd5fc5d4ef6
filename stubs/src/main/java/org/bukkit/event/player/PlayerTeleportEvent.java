// Stand-in for Paper's API: a player teleporting, and the causes a teleport is given.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerTeleportEvent extends PlayerMoveEvent {
  public PlayerTeleportEvent(Player player, Location from, Location to) {
    super(player, from, to);
  }

  public enum TeleportCause { PLUGIN, COMMAND }
}
