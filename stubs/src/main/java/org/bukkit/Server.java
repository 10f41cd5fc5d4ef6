// Stand-in for Paper's API: the server state (worlds, players, plugins, scheduler, services).
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Consumer;
import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import standin.Text;

public class Server {
  private final Consumer<String> out;
  private final PluginManager pluginManager = new PluginManager(this);
  private final BukkitScheduler scheduler = new BukkitScheduler(this);
  private final ServicesManager servicesManager = new ServicesManager();
  private final Map<String, World> worlds = new ConcurrentSkipListMap<>();
  private final Map<UUID, Player> players = new ConcurrentHashMap<>();
  private final Set<String> defaultPermissions = ConcurrentHashMap.newKeySet();
  private volatile Thread primaryThread;
  private final CommandSender console = new CommandSender() {
    @Override public void sendMessage(Component message) { print("[console] " + Text.plain(message)); }
    @Override public boolean hasPermission(String permission) { return true; }
    @Override public String getName() { return "CONSOLE"; }
  };

  public Server(Consumer<String> out) {
    this.out = out;
  }

  public void print(String line) {
    out.accept(line);
  }

  public PluginManager getPluginManager() { return pluginManager; }
  public BukkitScheduler getScheduler() { return scheduler; }
  public ServicesManager getServicesManager() { return servicesManager; }
  public CommandSender getConsoleSender() { return console; }

  public boolean isPrimaryThread() {
    // Until setPrimaryThread is called, no thread counts as primary here, where a server always
    // has its main thread.
    return Thread.currentThread() == primaryThread;
  }

  public void setPrimaryThread(Thread thread) {
    primaryThread = thread;
  }

  public Collection<? extends Player> getOnlinePlayers() {
    // This returns a snapshot, so later joins and quits do not show in it, unlike the live
    // unmodifiable view a server returns.
    return List.copyOf(players.values());
  }

  public Player getPlayer(UUID id) {
    return players.get(id);
  }

  public Player getPlayerExact(String name) {
    return players.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
  }

  public void addPlayer(Player player) {
    players.put(player.getUniqueId(), player);
  }

  public void removePlayer(Player player) {
    players.remove(player.getUniqueId(), player);
  }

  public World getWorld(String name) {
    return worlds.get(name);
  }

  public World getWorld(UUID id) {
    return worlds.values().stream().filter(w -> w.getUID().equals(id)).findFirst().orElse(null);
  }

  /** Creates and loads a world (firing WorldLoadEvent), or returns the loaded one. */
  public World createWorld(String name) {
    World existing = worlds.get(name);
    if (existing != null) {
      return existing;
    }
    World world = new World(name);
    worlds.put(name, world);
    pluginManager.callEvent(new WorldLoadEvent(world));
    return world;
  }

  /** Permissions that plugin.yml gives to every player (default: true). */
  public Set<String> getDefaultPermissions() {
    return defaultPermissions;
  }
}
