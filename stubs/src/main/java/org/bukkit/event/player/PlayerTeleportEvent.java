// Stand-in for Paper's API: a player teleporting, with the cause.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerTeleportEvent extends PlayerMoveEvent {
  private final TeleportCause cause;

  public PlayerTeleportEvent(Player player, Location from, Location to, TeleportCause cause) {
    super(player, from, to);
    this.cause = cause;
  }

  public TeleportCause getCause() {
    return cause;
  }

  public enum TeleportCause { PLUGIN, COMMAND, ENDER_PEARL, NETHER_PORTAL, END_PORTAL, SPECTATE, UNKNOWN }
}
