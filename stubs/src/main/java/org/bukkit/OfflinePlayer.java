// Stand-in for Paper's API: a player who may or may not be online.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
  UUID getUniqueId();

  String getName();

  boolean isOnline();
}
