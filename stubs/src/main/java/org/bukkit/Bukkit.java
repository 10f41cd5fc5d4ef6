// Stand-in for Paper's API: static access to the one running server.
package org.bukkit;

import java.util.UUID;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;

public final class Bukkit {
  private static volatile Server server;

  private Bukkit() {
  }

  public static Server getServer() {
    return server;
  }

  /** Set by the stand-in server on start, and back to null on stop. */
  public static void setServer(Server newServer) {
    if (newServer != null && server != null) {
      throw new IllegalStateException("A server is already running");
    }
    server = newServer;
  }

  public static boolean isPrimaryThread() {
    return server != null && server.isPrimaryThread();
  }

  public static Player getPlayer(UUID id) { return server.getPlayer(id); }
  public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
  public static World getWorld(UUID id) { return server.getWorld(id); }
  public static World getWorld(String name) { return server.getWorld(name); }
  public static PluginManager getPluginManager() { return server.getPluginManager(); }
  public static ServicesManager getServicesManager() { return server.getServicesManager(); }
}
