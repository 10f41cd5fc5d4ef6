// Stand-in for Paper's API: an online player; what it is shown is printed as one line each.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.util.Vector;
import standin.Text;

public class Player implements CommandSender, OfflinePlayer {
  private final Server server;
  private final String name;
  private final UUID id;
  private final boolean op;
  private volatile boolean online;
  private Location location;
  private GameMode gameMode = GameMode.SURVIVAL;
  private boolean flying;
  private boolean allowFlight;
  private boolean gliding;
  private boolean insideVehicle;
  private Vector velocity = new Vector();
  private float fallDistance;
  private int teleports;

  public Player(Server server, String name, boolean op, Location location, boolean online) {
    this.server = server;
    this.name = name;
    this.id = offlineId(name);
    this.op = op;
    this.location = location;
    this.online = online;
  }

  /** The offline-mode UUID of a name, so a player keeps the same id across restarts. */
  public static UUID offlineId(String name) {
    return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
  }

  @Override public String getName() { return name; }
  @Override public UUID getUniqueId() { return id; }
  @Override public boolean isOnline() { return online; }
  public void setOnline(boolean online) { this.online = online; }
  public Server getServer() { return server; }
  public Location getLocation() { return location.clone(); }
  /** Stand-in only: moves the player without any event. */
  public void setLocation(Location location) { this.location = location.clone(); }
  public World getWorld() { return location.getWorld(); }
  /**
   * Eye height is fixed at 1.62 here, where a server gives a lower one while the player sneaks,
   * swims or glides.
   */
  public Location getEyeLocation() { return getLocation().add(0, 1.62D, 0); }
  public GameMode getGameMode() { return gameMode; }
  public boolean isFlying() { return flying; }
  public void setFlying(boolean flying) { this.flying = flying; }
  public boolean isGliding() { return gliding; }
  public void setGliding(boolean gliding) { this.gliding = gliding; }
  public boolean isInsideVehicle() { return insideVehicle; }
  /** Stand-in only: whether the player sits in a vehicle. */
  public void setInsideVehicle(boolean insideVehicle) { this.insideVehicle = insideVehicle; }
  public Vector getVelocity() { return velocity.clone(); }
  public void setFallDistance(float fallDistance) { this.fallDistance = fallDistance; }
  /** Stand-in only: how many teleports have taken place. */
  public int teleports() { return teleports; }

  public void setVelocity(Vector velocity) {
    this.velocity = velocity.clone();
    server.print("[velocity " + name + "] " + velocity.getX() + " " + velocity.getY() + " " + velocity.getZ());
  }

  public void setAllowFlight(boolean allowFlight) {
    this.allowFlight = allowFlight;
    flying &= allowFlight;
  }

  public void setGameMode(GameMode mode) {
    PlayerGameModeChangeEvent event = new PlayerGameModeChangeEvent(this, mode);
    server.getPluginManager().callEvent(event);
    if (!event.isCancelled()) {
      gameMode = mode;
      setAllowFlight(mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR);
      flying |= mode == GameMode.SPECTATOR;
    }
  }

  @Override
  public boolean hasPermission(String permission) {
    // An operator passes every check here, even for a permission whose default is false, and no
    // per-player attachments are consulted, unlike on a server.
    return op || server.getDefaultPermissions().contains(permission);
  }

  @Override
  public void sendMessage(Component message) {
    server.print("[chat " + name + "] " + Text.plain(message));
  }

  public void sendActionBar(Component message) {
    server.print("[actionbar " + name + "] " + Text.plain(message));
  }

  public void showTitle(Title title) {
    server.print("[title " + name + "] " + Text.plain(title.title()) + " | " + Text.plain(title.subtitle()));
  }

  public void playSound(Location location, Sound sound, float volume, float pitch) {
    // Location, volume and pitch are ignored here; only the sound's key is printed.
    server.print("[sound " + name + "] " + sound.getKey());
  }

  public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
      double offsetZ, double extra) {
    // Location, offsets and extra are ignored here; only the particle key and count are printed.
    server.print("[particle " + name + "] " + particle.getKey() + " x" + count);
  }

  /** Fires PlayerTeleportEvent (and PlayerChangedWorldEvent on a world change); false when cancelled. */
  public boolean teleport(Location destination, TeleportCause cause) {
    if (!online) {
      return false;
    }
    PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), destination.clone());
    server.getPluginManager().callEvent(event);
    if (event.isCancelled() || event.getTo() == null) {
      return false;
    }
    World from = location.getWorld();
    location = event.getTo().clone();
    teleports++;
    insideVehicle = false;
    server.print("[teleport " + name + "] " + Text.describe(location) + " (" + cause + ")");
    if (from != location.getWorld()) {
      server.getPluginManager().callEvent(new PlayerChangedWorldEvent(this));
    }
    return true;
  }

  /** The first non-air block on the line of sight from the eyes, up to maxDistance blocks away. */
  public Block getTargetBlockExact(int maxDistance) {
    Location eye = getEyeLocation();
    Vector direction = eye.getDirection();
    // Points are sampled every 0.01 blocks, so a ray that only grazes a block's edge can miss it,
    // unlike a server's exact ray trace.
    for (double d = 0; d <= maxDistance; d += 0.01D) {
      Block block = eye.getWorld().getBlockAt((int) Math.floor(eye.getX() + direction.getX() * d),
          (int) Math.floor(eye.getY() + direction.getY() * d), (int) Math.floor(eye.getZ() + direction.getZ() * d));
      if (!block.getType().isAir()) {
        return block;
      }
    }
    return null;
  }

  @Override
  public String toString() {
    return "Player{" + name + "}";
  }
}
