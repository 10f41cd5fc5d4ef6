/*
 * Wires every service of the parkour plugin by hand in onEnable, then finishes startup
 * asynchronously. The database opens first, and then, on the server main thread, courses,
 * holograms and the optional PlaceholderAPI bridge load in that order. A PluginStateController
 * guards each phase, so late callbacks do nothing once startup has failed or the plugin is
 * stopping. Commands and controllers consult isBravaTixReady before acting. The ServiceContainer
 * keeps the created services so that onDisable and failStartup can close them, and a reload
 * touches only configuration, the HUD and holograms.
 */
package dev.bravatix;

import dev.bravatix.api.BravaTixApi;
import dev.bravatix.api.internal.BravaTixApiImpl;
import dev.bravatix.bootstrap.PaperMainThreadExecutor;
import dev.bravatix.bootstrap.PluginState;
import dev.bravatix.bootstrap.PluginStateController;
import dev.bravatix.bootstrap.ServiceContainer;
import dev.bravatix.command.AdminBlockSelector;
import dev.bravatix.command.CourseCommandHandler;
import dev.bravatix.command.HologramCommandHandler;
import dev.bravatix.command.LeaderboardCommandHandler;
import dev.bravatix.command.ParkourCommand;
import dev.bravatix.command.QolCommandHandler;
import dev.bravatix.config.ConfigManager;
import dev.bravatix.config.ConfigValidationException;
import dev.bravatix.course.CourseManager;
import dev.bravatix.database.DatabaseManager;
import dev.bravatix.database.DatabaseMetadata;
import dev.bravatix.database.repository.CourseRepository;
import dev.bravatix.database.repository.LeaderboardRepository;
import dev.bravatix.database.repository.RecordRepository;
import dev.bravatix.database.repository.SqliteCourseRepository;
import dev.bravatix.database.repository.SqliteLeaderboardRepository;
import dev.bravatix.database.repository.SqliteRecordRepository;
import dev.bravatix.hologram.HologramManager;
import dev.bravatix.integrity.IntegrityManager;
import dev.bravatix.integrity.TeleportTracker;
import dev.bravatix.listener.ActiveRunListener;
import dev.bravatix.listener.DynamicRunListener;
import dev.bravatix.listener.TriggerListener;
import dev.bravatix.placeholder.PlaceholderIntegration;
import dev.bravatix.placeholder.PlaceholderService;
import dev.bravatix.presentation.LeaderboardFormatter;
import dev.bravatix.presentation.MessageService;
import dev.bravatix.presentation.TimeFormatter;
import dev.bravatix.record.LeaderboardService;
import dev.bravatix.run.CheckpointEffectService;
import dev.bravatix.run.HudManager;
import dev.bravatix.run.NanoClock;
import dev.bravatix.run.ParkourController;
import dev.bravatix.run.PlayerRunManager;
import dev.bravatix.run.RunCueService;
import dev.bravatix.run.TeleportService;
import dev.bravatix.run.TimerManager;

import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletionException;
import java.util.logging.Level;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/** Bootstraps the plugin in a strict sequence and closes the created services on any startup failure. */
public final class BravaTixPlugin extends JavaPlugin {
  /**
   * Shared by onEnable, the asynchronous startup callbacks, onDisable and reloads; its current
   * value decides whether each of those steps still applies.
   */
  private final PluginStateController state = new PluginStateController();
  /**
   * Null until every service up to the dynamic run listener exists; it stays null when wiring
   * throws earlier, and then nothing is closed through it.
   */
  private ServiceContainer services;

  @Override
  public void onEnable() {
    // Startup leaves NEW here and reaches READY only in completeStartup, after all persistence
    // loading has succeeded.
    state.transition(PluginState.NEW, PluginState.STARTING);
    try {
      MiniMessage miniMessage = MiniMessage.miniMessage();
      ConfigManager configManager = new ConfigManager(this, miniMessage);
      configManager.initialize();

      MessageService messages = new MessageService(configManager, miniMessage);
      TimeFormatter timeFormatter = new TimeFormatter();

      // The SQLite file sits in the plugin data folder; opening it is deferred to
      // initializePersistence so it does not run inside onEnable.
      Path databaseFile = getDataFolder().toPath().resolve("bravatix.db");
      DatabaseManager databaseManager = new DatabaseManager(databaseFile);
      CourseRepository courseRepository = new SqliteCourseRepository(databaseManager);
      RecordRepository recordRepository = new SqliteRecordRepository(databaseManager);
      LeaderboardRepository leaderboardRepository = new SqliteLeaderboardRepository(databaseManager);

      // Given to the managers that must hand their results back to the server thread.
      PaperMainThreadExecutor mainThread = new PaperMainThreadExecutor(this);
      CourseManager courseManager = new CourseManager(courseRepository, mainThread);
      LeaderboardService leaderboardService = new LeaderboardService(recordRepository, leaderboardRepository, configManager, mainThread);
      PlaceholderService placeholderService = new PlaceholderService(
          leaderboardService,
          configManager,
          timeFormatter,
          getLogger());
      HologramManager hologramManager = new HologramManager(
          this,
          courseManager,
          leaderboardService,
          configManager,
          new LeaderboardFormatter(configManager, miniMessage, timeFormatter),
          miniMessage);
      PlaceholderIntegration placeholderIntegration = new PlaceholderIntegration(this, placeholderService);

      DynamicRunListener dynamicRunListener = new DynamicRunListener(this);
      PlayerRunManager playerRunManager = new PlayerRunManager(
          mainThread,
          new TimerManager(NanoClock.system()),
          dynamicRunListener);
      HudManager hudManager = new HudManager(
          this,
          playerRunManager,
          leaderboardService,
          configManager,
          timeFormatter,
          miniMessage);
      // The HUD is registered as an activity listener before the active-run listener is attached
      // below.
      dynamicRunListener.addActivityListener(hudManager);

      TeleportTracker teleportTracker = new TeleportTracker();
      IntegrityManager integrityManager = new IntegrityManager(configManager, messages);

      // The readiness check is passed as a method reference, so the controller reads the state at
      // each call rather than the STARTING value it would see at construction.
      ParkourController parkourController = new ParkourController(
          this::isBravaTixReady,
          courseManager,
          playerRunManager,
          leaderboardService,
          placeholderService,
          configManager,
          messages,
          timeFormatter,
          new TeleportService(teleportTracker),
          new CheckpointEffectService(configManager, getLogger()),
          hudManager,
          new RunCueService(configManager, miniMessage, getLogger()),
          integrityManager,
          getLogger());
      dynamicRunListener.attach(new ActiveRunListener(parkourController, playerRunManager, teleportTracker));
      courseManager.addChangeListener(parkourController);
      BravaTixApi api = new BravaTixApiImpl(courseManager, playerRunManager);
      // The API is published while loading is still under way, so callers may see it before the
      // plugin is ready; onDisable withdraws it through unregisterAll.
      getServer().getServicesManager().register(BravaTixApi.class, api, this, ServicePriority.Normal);

      // Assigned before events, commands and persistence are set up, so any failure from this
      // point on can close these services.
      services = new ServiceContainer(
          configManager,
          messages,
          databaseManager,
          courseRepository,
          recordRepository,
          leaderboardRepository,
          courseManager,
          leaderboardService,
          hologramManager,
          placeholderService,
          placeholderIntegration,
          playerRunManager,
          hudManager,
          parkourController,
          dynamicRunListener);

      getServer().getPluginManager().registerEvents(new TriggerListener(courseManager, parkourController), this);
      registerCommands(messages, configManager, courseManager, leaderboardService, hologramManager, parkourController, timeFormatter);
      initializePersistence(databaseManager, courseManager, hologramManager, placeholderIntegration);
    } catch (ConfigValidationException | RuntimeException exception) {
      failStartup(exception);
    }
  }

  @Override
  public void onDisable() {
    PluginState current = state.current();
    // failStartup disables the plugin, and Bukkit then calls this method; a stop already under way
    // or finished is left alone.
    if (current == PluginState.STOPPED || current == PluginState.STOPPING) {
      return;
    }
    state.transition(current, PluginState.STOPPING);
    if (services != null) {
      getServer().getServicesManager().unregisterAll(this);
      // The disabled message is rendered before the services are closed.
      getServer().getConsoleSender().sendMessage(services.messages().render("plugin.disabled"));
      services.close();
    }
    state.transition(PluginState.STOPPING, PluginState.STOPPED);
  }

  /** Reloads configuration and derived presentation only after a complete successful parse. */
  public boolean reloadBravaTix() {
    // Returns false without changing anything unless startup reached READY and the services exist.
    if (!isBravaTixReady() || services == null) {
      return false;
    }
    try {
      // If the new configuration fails validation, the exception skips the HUD reload and the
      // hologram refresh, so both keep showing what they built from the previous configuration.
      services.configManager().reload();
      services.hudManager().reload();
      services.hologramManager().refreshAll();
      return true;
    } catch (ConfigValidationException exception) {
      getLogger().log(Level.WARNING, "Configuration reload rejected.", exception);
      return false;
    }
  }

  public boolean isBravaTixReady() {
    return state.isReady();
  }

  private void initializePersistence(
      DatabaseManager databaseManager,
      CourseManager courseManager,
      HologramManager hologramManager,
      PlaceholderIntegration placeholderIntegration) {
    // The database future may complete off the main thread, so runTask moves the rest of the chain
    // onto the server thread before Bukkit state is touched.
    databaseManager.initialize().whenComplete((metadata, databaseFailure) -> getServer().getScheduler().runTask(this, () -> {
      // The plugin may have failed or been disabled while the database was opening; in that case
      // the result is dropped.
      if (state.current() != PluginState.STARTING) {
        return;
      }
      // metadata is null on this path, and completeStartup does not read it when a failure is
      // passed.
      if (databaseFailure != null) {
        completeStartup(null, databaseFailure, false);
        return;
      }
      // Holograms, which were built with the course manager, are initialized only after courses
      // have loaded without error.
      courseManager.initialize().whenComplete((ignored, courseFailure) -> {
        if (courseFailure != null) {
          completeStartup(metadata, courseFailure, false);
          return;
        }
        hologramManager.initialize().whenComplete((nothing, hologramFailure) -> {
          if (hologramFailure != null) {
            completeStartup(metadata, hologramFailure, false);
            return;
          }
          // A missing or failing PlaceholderAPI bridge does not stop startup: its exception is
          // logged and the flag stays false.
          boolean placeholderApiEnabled = false;
          try {
            placeholderApiEnabled = placeholderIntegration.initialize();
          } catch (RuntimeException failure) {
            getLogger().log(Level.WARNING, "PlaceholderAPI integration could not be enabled.", failure);
          }
          completeStartup(metadata, null, placeholderApiEnabled);
        });
      });
    }));
  }

  private void completeStartup(DatabaseMetadata metadata, Throwable failure, boolean placeholderApiEnabled) {
    // A second guard, because the nested callbacks can finish after a stop or after an earlier
    // failure has already been handled.
    if (state.current() != PluginState.STARTING) {
      return;
    }
    if (failure != null) {
      // For example, a course load that completed with a CompletionException wrapping an
      // SQLException is logged and handled as the SQLException.
      failStartup(unwrap(failure));
      return;
    }
    state.transition(PluginState.STARTING, PluginState.READY);
    // The counts are read once so that the log line and the console message report the same
    // numbers.
    int courseCount = services.courseManager().courses().size();
    int triggerCount = services.courseManager().triggerIndex().size();
    String hologramProvider = services.hologramManager().providerName();
    String hologramAdapter = services.hologramManager().status().adapter();
    // The supplier form builds this long string only when INFO is loggable.
    getLogger().info(() -> "SQLite ready at " + metadata.file()
        + " using schema version " + metadata.schemaVersion()
        + "; loaded " + courseCount + " course(s) and " + triggerCount + " trigger(s); holograms: "
        + hologramProvider + " (" + hologramAdapter + "); PlaceholderAPI: "
        + (placeholderApiEnabled ? "enabled" : "not installed"));
    getServer().getConsoleSender().sendMessage(services.messages().render(
        "plugin.enabled",
        Placeholder.unparsed("version", getPluginMeta().getVersion()),
        Placeholder.unparsed("courses", Integer.toString(courseCount)),
        Placeholder.unparsed("triggers", Integer.toString(triggerCount))));
  }

  private void failStartup(Throwable failure) {
    // The state is marked failed first, so any pending asynchronous callback sees a state other
    // than STARTING and returns.
    state.fail();
    getLogger().log(Level.SEVERE, "BravaTix could not start safely.", failure);
    if (services != null) {
      services.close();
    }
    getServer().getPluginManager().disablePlugin(this);
  }

  private void registerCommands(
      MessageService messages,
      ConfigManager configManager,
      CourseManager courseManager,
      LeaderboardService leaderboardService,
      HologramManager hologramManager,
      ParkourController parkourController,
      TimeFormatter timeFormatter) {
    CourseCommandHandler courses = new CourseCommandHandler(
        this,
        this::isBravaTixReady,
        configManager,
        courseManager,
        messages,
        new AdminBlockSelector());
    LeaderboardCommandHandler leaderboards = new LeaderboardCommandHandler(
        this::isBravaTixReady,
        courseManager,
        leaderboardService,
        configManager,
        messages,
        timeFormatter,
        getLogger());
    QolCommandHandler qol = new QolCommandHandler(
        this,
        courseManager,
        leaderboardService,
        configManager,
        messages,
        timeFormatter);
    HologramCommandHandler holograms = new HologramCommandHandler(hologramManager, messages);
    ParkourCommand parkourCommand = new ParkourCommand(
        this,
        messages,
        courseManager,
        courses,
        leaderboards,
        parkourController,
        qol,
        holograms);
    // Commands go through Paper's COMMANDS lifecycle event, and the tree is built inside the
    // handler, so each time the event fires a fresh tree is registered with the alias pk.
    getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event ->
        event.registrar().register(
            parkourCommand.create().build(),
            "Lightweight parkour for modern Paper servers.",
            List.of("pk")));
  }

  /**
   * Removes only one CompletionException layer, and only when it has a cause; any other throwable
   * is returned unchanged.
   */
  private static Throwable unwrap(Throwable failure) {
    if (failure instanceof CompletionException && failure.getCause() != null) {
      return failure.getCause();
    }
    return failure;
  }
}
