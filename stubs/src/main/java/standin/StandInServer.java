// Stand-in server: loads one plugin like Paper does and drives it from console lines, on one ticking server thread.
package standin;

import de.oliver.fancyholograms.api.FancyHologramsPlugin;
import eu.decentsoftware.holograms.api.DHAPI;
import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer {
  public static final List<String> STAND_IN_PLUGINS = List.of("PlaceholderAPI", "DecentHolograms", "FancyHolograms");
  private static final long TICK_NANOS = 50_000_000L;
  private final List<String> output = new ArrayList<>();
  private final Server server = new Server(this::print);
  private final PluginManager plugins = server.getPluginManager();
  private final CommandDispatch commands = new CommandDispatch();
  private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
  private final Thread thread = new Thread(this::loop, "Server thread");
  private final List<JavaPlugin> loaded = new ArrayList<>();
  private volatile boolean running = true;
  private JavaPlugin plugin;
  private Closeable loader;

  private StandInServer() {
  }

  /** java -jar paper-stand-in-server.jar plugin.jar [--run-dir dir] [--plugins A,B]; reads console lines from stdin. */
  public static void main(String[] args) throws Exception {
    Path jar = null;
    Path runDir = Path.of("run");
    List<String> standIns = List.of();
    for (int i = 0; i < args.length; i++) {
      switch (args[i]) {
        case "--run-dir" -> runDir = Path.of(args[++i]);
        case "--plugins" -> standIns = List.of(args[++i].split(","));
        default -> jar = Path.of(args[i]);
      }
    }
    if (jar == null) {
      System.err.println("Usage: java -jar paper-stand-in-server.jar <plugin jar> [--run-dir <folder>] [--plugins "
          + String.join(",", STAND_IN_PLUGINS) + "]");
      System.exit(2);
    }
    URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, StandInServer.class.getClassLoader());
    StandInServer server = start(runDir, loader, loader.findResource("plugin.yml"), null, standIns, loader);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line; server.running && (line = in.readLine()) != null; ) {
      System.out.println("> " + line);
      server.console(line);
    }
    server.stop();
    System.exit(0);
  }

  /** Starts a server in this JVM with the plugin class (plugin.yml read from its class loader) and the named stand-in plugins. */
  public static StandInServer start(Path runDir, Class<? extends JavaPlugin> mainClass, List<String> standInPlugins) {
    ClassLoader loader = mainClass.getClassLoader();
    return start(runDir, loader, loader.getResource("plugin.yml"), mainClass, standInPlugins, null);
  }

  private static StandInServer start(Path runDir, ClassLoader loader, URL pluginYml, Class<?> mainClass,
      List<String> standIns, Closeable closeable) {
    StandInServer s = new StandInServer();
    s.loader = closeable;
    Bukkit.setServer(s.server);
    s.server.setPrimaryThread(s.thread);
    s.thread.start();
    try {
      s.call(() -> {
        s.boot(runDir, loader, pluginYml, mainClass, standIns);
        return null;
      });
    } catch (RuntimeException | Error failure) {
      s.stop();
      throw failure;
    }
    return s;
  }

  private void boot(Path runDir, ClassLoader classLoader, URL pluginYml, Class<?> mainClass, List<String> standIns)
      throws Exception {
    server.createWorld("world");
    for (String name : standIns) {
      if (!STAND_IN_PLUGINS.contains(name)) {
        throw new IllegalArgumentException("Unknown stand-in plugin " + name + "; known: " + STAND_IN_PLUGINS);
      }
      load(new StandIn(), new PluginMeta(name, StandIn.class.getName(), "stand-in", List.of()), runDir);
    }
    if (pluginYml == null) {
      throw new IllegalArgumentException("No plugin.yml found");
    }
    Map<String, Object> yml;
    try (InputStream in = pluginYml.openStream()) {
      yml = new Yaml().load(in);
    }
    List<String> authors = new ArrayList<>();
    if (yml.get("author") != null) {
      authors.add(yml.get("author").toString());
    }
    if (yml.get("authors") instanceof List<?> list) {
      list.forEach(author -> authors.add(String.valueOf(author)));
    }
    PluginMeta meta = new PluginMeta(String.valueOf(yml.get("name")), String.valueOf(yml.get("main")),
        String.valueOf(yml.get("version")), authors);
    if (yml.get("permissions") instanceof Map<?, ?> permissions) {
      permissions.forEach((name, value) -> {
        Object byDefault = value instanceof Map<?, ?> map ? map.get("default") : null;
        // Only true and not op count here; Bukkit also reads spellings such as notop and !op as
        // not-op.
        if (byDefault != null && List.of("true", "not op").contains(byDefault.toString().toLowerCase(Locale.ROOT))) {
          server.getDefaultPermissions().add(name.toString());
        }
      });
    }
    Class<?> main = mainClass != null ? mainClass : Class.forName(meta.getMainClass(), true, classLoader);
    plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
    LifecycleEventManager lifecycle = load(plugin, meta, runDir);
    if (plugin.isEnabled()) {
      lifecycle.fireCommands();
    }
  }

  private LifecycleEventManager load(JavaPlugin p, PluginMeta meta, Path runDir) {
    LifecycleEventManager lifecycle = new LifecycleEventManager(commands);
    p.init(server, meta, runDir.resolve("plugins").resolve(meta.getName()).toFile(), logger(), lifecycle);
    plugins.addPlugin(p);
    loaded.add(p);
    try {
      plugins.enablePlugin(p);
    } catch (Throwable failure) {
      print("[error] " + meta.getName() + " failed to enable: " + failure);
      failure.printStackTrace();
      plugins.disablePlugin(p);
    }
    return lifecycle;
  }

  private Logger logger() {
    Logger logger = Logger.getAnonymousLogger();
    logger.setUseParentHandlers(false);
    logger.setLevel(Level.INFO);
    SimpleFormatter formatter = new SimpleFormatter();
    logger.addHandler(new Handler() {
      @Override
      public void publish(LogRecord record) {
        Throwable thrown = record.getThrown();
        print("[log " + record.getLevel() + "] " + formatter.formatMessage(record)
            + (thrown == null ? "" : " (" + thrown.getClass().getName() + ": " + thrown.getMessage() + ")"));
        if (thrown != null) {
          thrown.printStackTrace();
        }
      }

      @Override public void flush() {}
      @Override public void close() {}
    });
    return logger;
  }

  private void loop() {
    long next = System.nanoTime() + TICK_NANOS;
    while (running) {
      try {
        Runnable task = queue.poll(Math.max(0L, next - System.nanoTime()), TimeUnit.NANOSECONDS);
        if (task != null) {
          task.run();
        }
        long now = System.nanoTime();
        if (now >= next) {
          server.getScheduler().tick();
          next = Math.max(next + TICK_NANOS, now - 20 * TICK_NANOS);
        }
      } catch (Throwable failure) {
        print("[error] " + failure);
        failure.printStackTrace();
      }
    }
    queue.forEach(task -> ((Future<?>) task).cancel(false));
  }

  private void print(String line) {
    synchronized (output) {
      output.add(line);
    }
    System.out.println(line);
  }

  /** Every line printed so far. */
  public List<String> output() {
    synchronized (output) {
      return List.copyOf(output);
    }
  }

  public Server server() {
    return server;
  }

  /** The loaded plugin's main class instance. */
  public JavaPlugin plugin() {
    return plugin;
  }

  /** Runs a task on the server thread and returns its result. */
  public <T> T call(Callable<T> task) {
    FutureTask<T> future = new FutureTask<>(task);
    if (Thread.currentThread() == thread) {
      future.run();
    } else if (running) {
      queue.add(future);
    } else {
      throw new IllegalStateException("The server has stopped");
    }
    try {
      return future.get();
    } catch (ExecutionException e) {
      if (e.getCause() instanceof RuntimeException r) {
        throw r;
      }
      if (e.getCause() instanceof Error r) {
        throw r;
      }
      throw new IllegalStateException(e.getCause());
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IllegalStateException(e);
    }
  }

  /** Waits until the condition holds, checking every 10 ms; false on timeout. */
  public boolean await(BooleanSupplier condition, long timeoutMs) {
    long end = System.currentTimeMillis() + timeoutMs;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() >= end) {
        return false;
      }
      sleep(10);
    }
    return true;
  }

  /** Runs one console line on the server thread and returns once it has been processed ("wait" and "stop" run here). */
  public void console(String line) {
    String[] words = line.strip().split("\\s+");
    switch (words[0].startsWith("#") ? "" : words[0]) {
      case "" -> { }
      case "wait" -> sleep(Long.parseLong(words[1]));
      case "stop" -> stop();
      default -> call(() -> {
        try {
          handle(line.stripLeading());
        } catch (RuntimeException failure) {
          print("[error] " + line.strip() + ": " + failure);
          failure.printStackTrace();
        }
        return null;
      });
    }
  }

  private void handle(String line) {
    String[] w = line.strip().split("\\s+");
    switch (w[0]) {
      case "join" -> {
        if (server.getPlayerExact(w[1]) != null) {
          throw new IllegalArgumentException(w[1] + " is already online");
        }
        server.addPlayer(new Player(server, w[1], w.length > 2 && w[2].equals("op"),
            new Location(server.getWorld("world"), 0.5D, 64D, 0.5D), true));
      }
      case "quit" -> {
        Player player = player(w[1]);
        plugins.callEvent(new PlayerQuitEvent(player));
        server.removePlayer(player);
        player.setOnline(false);
      }
      case "as" -> commands.execute(player(w[1]), rest(line, 2));
      case "tab" -> print("[tab] " + String.join(", ", commands.suggest(player(w[1]), rest(line, 2))));
      case "setblock" -> {
        int o = w.length > 5 ? 1 : 0;
        World world = o == 1 ? world(w[1]) : server.getWorld("world");
        world.setType(Integer.parseInt(w[1 + o]), Integer.parseInt(w[2 + o]), Integer.parseInt(w[3 + o]),
            Material.valueOf(w[4 + o].replace("minecraft:", "").toUpperCase(Locale.ROOT)));
      }
      case "move" -> move(player(w[1]), w);
      case "tp" -> {
        Player player = player(w[1]);
        Location at = player.getLocation();
        player.teleport(new Location(w.length > 5 ? world(w[5]) : at.getWorld(), Double.parseDouble(w[2]),
            Double.parseDouble(w[3]), Double.parseDouble(w[4]), at.getYaw(), at.getPitch()), TeleportCause.COMMAND);
      }
      case "velocity" -> player(w[1]).setVelocity(new Vector(Double.parseDouble(w[2]), Double.parseDouble(w[3]),
          Double.parseDouble(w[4])));
      case "gamemode" -> player(w[1]).setGameMode(GameMode.valueOf(w[2].toUpperCase(Locale.ROOT)));
      case "fly" -> {
        Player player = player(w[1]);
        PlayerToggleFlightEvent event = new PlayerToggleFlightEvent(player, on(w[2]));
        plugins.callEvent(event);
        if (!event.isCancelled()) {
          player.setFlying(event.isFlying());
        }
      }
      case "glide" -> player(w[1]).setGliding(on(w[2]));
      case "ride" -> player(w[1]).setInsideVehicle(on(w[2]));
      // Only the event fires: unlike a real death, the player's health, location and respawn are
      // left untouched.
      case "kill" -> plugins.callEvent(new PlayerDeathEvent(player(w[1])));
      case "world" -> server.createWorld(w[1]);
      case "papi" -> {
        Player player = server.getPlayerExact(w[1]);
        if (player == null) {
          player = new Player(server, w[1], false, new Location(server.getWorld("world"), 0.5D, 64D, 0.5D), false);
        }
        print("[papi] " + PlaceholderExpansion.setPlaceholders(player, rest(line, 2)));
      }
      default -> commands.execute(server.getConsoleSender(), line);
    }
  }

  /**
   * Moves unless PlayerMoveEvent is cancelled or a handler teleported the player; stepping onto a
   * pressure plate fires a PHYSICAL interaction.
   */
  private void move(Player player, String[] w) {
    Location from = player.getLocation();
    boolean turn = w.length > 6;
    Location to = new Location(from.getWorld(), Double.parseDouble(w[2]), Double.parseDouble(w[3]),
        Double.parseDouble(w[4]), turn ? Float.parseFloat(w[5]) : from.getYaw(), turn ? Float.parseFloat(w[6]) : from.getPitch());
    PlayerMoveEvent event = new PlayerMoveEvent(player, from, to);
    int teleports = player.teleports();
    plugins.callEvent(event);
    if (event.isCancelled() || event.getTo() == null || player.teleports() != teleports) {
      return;
    }
    player.setLocation(event.getTo());
    Block feet = event.getTo().getBlock();
    // Only pressure plates fire a PHYSICAL interaction here; Paper also fires one for tripwire and
    // trampled farmland.
    if (Tag.PRESSURE_PLATES.isTagged(feet.getType()) && !feet.equals(from.getBlock())) {
      plugins.callEvent(new PlayerInteractEvent(player, Action.PHYSICAL, feet));
    }
  }

  private Player player(String name) {
    Player player = server.getPlayerExact(name);
    if (player == null) {
      throw new IllegalArgumentException("No player " + name + " is online");
    }
    return player;
  }

  private World world(String name) {
    World world = server.getWorld(name);
    if (world == null) {
      throw new IllegalArgumentException("No world " + name);
    }
    return world;
  }

  private static boolean on(String value) {
    return switch (value) {
      case "on" -> true;
      case "off" -> false;
      default -> throw new IllegalArgumentException("Expected on or off, not " + value);
    };
  }

  /** The line after its first n words, trailing spaces kept. */
  private static String rest(String line, int n) {
    String[] parts = line.split("\\s+", n + 1);
    return parts.length > n ? parts[n] : "";
  }

  private static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /** Quits every player, disables the plugins (the main one first), and ends the server thread. */
  public void stop() {
    if (Thread.currentThread() == thread) {
      throw new IllegalStateException("stop() must not run on the server thread");
    }
    try {
      if (running) {
        call(() -> {
          for (Player player : server.getOnlinePlayers()) {
            plugins.callEvent(new PlayerQuitEvent(player));
            server.removePlayer(player);
            player.setOnline(false);
          }
          for (int i = loaded.size() - 1; i >= 0; i--) {
            plugins.disablePlugin(loaded.get(i));
          }
          return null;
        });
      }
    } finally {
      running = false;
      try {
        thread.join();
        if (loader != null) {
          loader.close();
        }
      } catch (InterruptedException | IOException e) {
        Thread.currentThread().interrupt();
      }
      HandlerList.unregisterAll();
      PlaceholderExpansion.reset();
      DHAPI.reset();
      FancyHologramsPlugin.reset(false);
      if (Bukkit.getServer() == server) {
        Bukkit.setServer(null);
      }
    }
  }

  /** PlaceholderAPI, DecentHolograms or FancyHolograms: each one's API class starts afresh when it is enabled or disabled. */
  private static final class StandIn extends JavaPlugin {
    @Override
    public void onEnable() {
      reset(true);
    }

    @Override
    public void onDisable() {
      reset(false);
    }

    private void reset(boolean enabled) {
      switch (getName()) {
        case "PlaceholderAPI" -> PlaceholderExpansion.reset();
        case "DecentHolograms" -> DHAPI.reset();
        default -> FancyHologramsPlugin.reset(enabled);
      }
    }
  }
}
