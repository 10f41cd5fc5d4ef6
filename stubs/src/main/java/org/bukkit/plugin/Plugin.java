// Stand-in for Paper's API: a loaded plugin.
package org.bukkit.plugin;

import org.bukkit.Server;

public interface Plugin {
  String getName();

  boolean isEnabled();

  Server getServer();
}
