/*
 * Keeps leaderboard holograms in step with courses and their leaderboards, drawing them through
 * whichever hologram plugin is enabled. FancyHolograms is tried first, then DecentHolograms, and
 * otherwise a provider that draws nothing. initialize must run exactly once: it picks the
 * provider, subscribes to course changes, leaderboard changes and world loads, and starts the
 * leaderboard service. leaderboardChanged is where renderCourse turns entries into a
 * HologramRender at the course's stored location. If a provider throws while rendering,
 * handleProviderFailure closes it and swaps in the next backend or none, while rendered and
 * lastFailure feed status().
 */
package dev.bravatix.hologram;

import dev.bravatix.config.ConfigManager;
import dev.bravatix.config.LeaderboardSettings;
import dev.bravatix.course.Course;
import dev.bravatix.course.CourseChangeListener;
import dev.bravatix.course.CourseManager;
import dev.bravatix.course.LeaderboardLocation;
import dev.bravatix.course.Position;
import dev.bravatix.presentation.LeaderboardFormatter;
import dev.bravatix.record.LeaderboardChangeListener;
import dev.bravatix.record.LeaderboardEntry;
import dev.bravatix.record.LeaderboardService;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/** Owns provider detection, course refresh scheduling and safe provider switching. */
public final class HologramManager implements CourseChangeListener, LeaderboardChangeListener, Listener, AutoCloseable {
    private final JavaPlugin plugin;
    private final CourseManager courses;
    private final LeaderboardService leaderboards;
    private final ConfigManager configManager;
    private final LeaderboardFormatter formatter;
    private final MiniMessage miniMessage;
    private final Logger logger;
    /**
     * IDs of courses whose hologram was last created or updated. It is cleared whenever the
     * provider is closed or replaced, so its size in status() counts only holograms drawn by the
     * current provider.
     */
    private final Set<UUID> rendered = new HashSet<>();
    /**
     * Starts as the no-op provider, so calls made before initialize or after close do nothing.
     */
    private HologramProvider provider = new NoHologramsProvider();
    /**
     * Guards initialize against a second call, which would register the listeners twice.
     */
    private boolean initialized;
    /**
     * Root message of the latest failure. It is reset to "none" after a successful render or a
     * provider rebuild.
     */
    private String lastFailure = "none";

    public HologramManager(JavaPlugin plugin, CourseManager courses, LeaderboardService leaderboards,
                           ConfigManager configManager, LeaderboardFormatter formatter, MiniMessage miniMessage) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.courses = Objects.requireNonNull(courses, "courses");
        this.leaderboards = Objects.requireNonNull(leaderboards, "leaderboards");
        this.configManager = Objects.requireNonNull(configManager, "configManager");
        this.formatter = Objects.requireNonNull(formatter, "formatter");
        this.miniMessage = Objects.requireNonNull(miniMessage, "miniMessage");
        this.logger = plugin.getLogger();
    }

    /**
     * Throws IllegalStateException if called twice. Listeners are registered before the service is
     * started, so leaderboardChanged is already in place for any change the service reports while
     * starting.
     */
    public CompletableFuture<Void> initialize() {
        if (initialized) {
            throw new IllegalStateException("HologramManager has already been initialized");
        }
        initialized = true;
        provider = selectProvider(false);
        courses.addChangeListener(this);
        leaderboards.addChangeListener(this);
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        return leaderboards.initialize(courses.courses());
    }

    public String providerName() {
        return provider.name();
    }

    public HologramStatus status() {
        // Counts every course with a leaderboard location, whether or not it is drawn. For
        // example, 5 courses with 3 locations and 2 drawn give configured 3 and rendered 2.
        int configured = (int) courses.courses().stream().filter(course -> course.leaderboard().isPresent()).count();
        return new HologramStatus(provider.name(), provider.details(), configured, rendered.size(), lastFailure);
    }

    public void refreshAll() {
        for (Course course : courses.courses()) {
            refreshCourse(course);
        }
    }

    /**
     * Returns false when no course has that name, and true once a refresh has been requested.
     */
    public boolean refresh(String courseName) {
        Optional<Course> course = courses.findByName(courseName);
        if (course.isEmpty()) {
            return false;
        }
        refreshCourse(course.orElseThrow());
        return true;
    }

    /**
     * Re-detects the hologram plugin. A failing close is only logged at FINE because the old
     * provider is dropped either way. rendered and lastFailure are reset before selection, so any
     * new selection failure is kept, and then every course is refreshed.
     */
    public void rebuildProvider() {
        try {
            provider.close();
        } catch (RuntimeException failure) {
            logger.log(Level.FINE, "Old hologram provider did not close cleanly", failure);
        }
        rendered.clear();
        lastFailure = "none";
        provider = selectProvider(false);
        refreshAll();
    }

    @EventHandler
    public void onWorldLoad(WorldLoadEvent event) {
        World world = event.getWorld();
        for (Course course : courses.courses()) {
            Optional<LeaderboardLocation> location = course.leaderboard();
            // Matches the world by UUID or by name, so a world recreated with a new UUID but the
            // same name still gets its holograms back.
            if (location.isPresent() && (location.orElseThrow().world().uuid().equals(world.getUID())
                    || location.orElseThrow().world().name().equals(world.getName()))) {
                refreshCourse(course);
            }
        }
    }

    @Override
    public void courseChanged(UUID courseId) {
        // An ID that no longer resolves to a course has its cached leaderboard dropped and its
        // hologram removed instead of refreshed.
        Optional<Course> course = courses.findById(courseId);
        if (course.isEmpty()) {
            leaderboards.removeCourse(courseId);
            safeRemove(courseId);
            return;
        }
        refreshCourse(course.orElseThrow());
    }

    @Override
    public void leaderboardChanged(UUID courseId, List<LeaderboardEntry> entries) {
        // Renders the entries handed over rather than reading the cache. Any RuntimeException from
        // formatting or the provider goes to handleProviderFailure, which may change providers.
        Optional<Course> found = courses.findById(courseId);
        if (found.isEmpty()) {
            safeRemove(courseId);
            return;
        }
        try {
            renderCourse(found.orElseThrow(), entries);
        } catch (RuntimeException failure) {
            handleProviderFailure(failure);
        }
    }

    @Override
    public void close() {
        // All listeners are unregistered before the provider closes. The finally block leaves a
        // no-op provider in place even if close throws.
        HandlerList.unregisterAll(this);
        courses.removeChangeListener(this);
        leaderboards.removeChangeListener(this);
        try {
            provider.close();
        } catch (RuntimeException failure) {
            logger.log(Level.WARNING, "Could not cleanly remove parkour holograms", failure);
        } finally {
            rendered.clear();
            provider = new NoHologramsProvider();
        }
    }

    private void refreshCourse(Course course) {
        // A course without a leaderboard location only has its existing hologram removed.
        if (course.leaderboard().isEmpty()) {
            safeRemove(course.id());
            return;
        }
        // Nothing is drawn here. A failed refresh is recorded in lastFailure and logged, and the
        // empty list only completes the future.
        leaderboards.refresh(course.id()).exceptionally(failure -> {
            lastFailure = rootMessage(failure);
            logger.log(Level.WARNING, "Could not refresh leaderboard for " + course.name(), failure);
            return List.of();
        });
    }

    private void renderCourse(Course course, List<LeaderboardEntry> entries) {
        Optional<LeaderboardLocation> storedLocation = course.leaderboard();
        LeaderboardSettings settings = configManager.snapshot().pluginConfig().leaderboard();
        // When holograms are off in config or the course has no location, the hologram is removed
        // so no stale one stays visible. Settings come from the current config snapshot on each
        // render.
        if (storedLocation.isEmpty() || !settings.hologramsEnabled()) {
            safeRemove(course.id());
            return;
        }
        World world = resolveWorld(storedLocation.orElseThrow());
        // The stored world may not be loaded yet, so the hologram is removed and onWorldLoad
        // redraws it once the world loads.
        if (world == null) {
            safeRemove(course.id());
            return;
        }
        Position position = storedLocation.orElseThrow().position();
        Location location = new Location(world, position.x(), position.y(), position.z(),
                position.yaw(), position.pitch());
        // formatter.format builds the displayed lines, and shadow and see-through are taken from
        // the same settings snapshot.
        provider.createOrUpdate(course.id(), new HologramRender(location, formatter.format(course, entries),
                settings.textShadow(), settings.seeThrough()));
        // Reached only when createOrUpdate did not throw, so rendered and lastFailure reflect a
        // successful draw.
        rendered.add(course.id());
        lastFailure = "none";
    }

    /**
     * skipFancy is true only after FancyHolograms has failed, so the fallback goes straight to
     * DecentHolograms. A backend whose constructor throws is logged and skipped. When neither
     * backend is usable, the result is the no-op provider.
     */
    private HologramProvider selectProvider(boolean skipFancy) {
        if (!skipFancy) {
            Plugin fancy = enabledPlugin("FancyHolograms");
            if (fancy != null) {
                try {
                    return new FancyHologramsProvider(fancy, miniMessage);
                } catch (RuntimeException failure) {
                    lastFailure = rootMessage(failure);
                    logger.log(Level.WARNING, "FancyHolograms was detected but its API could not be initialized.", failure);
                }
            }
        }
        Plugin decent = enabledPlugin("DecentHolograms");
        if (decent != null) {
            try {
                return new DecentHologramsProvider(decent);
            } catch (RuntimeException failure) {
                lastFailure = rootMessage(failure);
                logger.log(Level.WARNING, "DecentHolograms was detected but its API could not be initialized.", failure);
            }
        }
        return new NoHologramsProvider();
    }

    private Plugin enabledPlugin(String name) {
        Plugin dependency = plugin.getServer().getPluginManager().getPlugin(name);
        // A plugin that is installed but disabled counts as absent.
        return dependency != null && dependency.isEnabled() ? dependency : null;
    }

    private World resolveWorld(LeaderboardLocation location) {
        // Looks up the world by UUID first, then by name, and returns null when neither is loaded.
        World byId = Bukkit.getWorld(location.world().uuid());
        if (byId != null) {
            return byId;
        }
        return Bukkit.getWorld(location.world().name());
    }

    private void safeRemove(UUID courseId) {
        // rendered is updated only when remove succeeds. A failure is logged and recorded but not
        // rethrown, so callers carry on.
        try {
            provider.remove(courseId);
            rendered.remove(courseId);
        } catch (RuntimeException failure) {
            lastFailure = rootMessage(failure);
            logger.log(Level.WARNING, "Could not remove leaderboard hologram", failure);
        }
    }

    /**
     * Only a FancyHolograms failure falls back to another backend; any other failing provider is
     * replaced by the no-op one. With a real fallback, every course is redrawn from cached
     * entries, and the first course that throws again turns holograms off entirely. Close failures
     * are attached to the original exception as suppressed.
     */
    private void handleProviderFailure(RuntimeException failure) {
        String failedProvider = provider.name();
        lastFailure = rootMessage(failure);
        logger.log(Level.WARNING, failedProvider + " failed while updating a leaderboard hologram.", failure);
        try {
            provider.close();
        } catch (RuntimeException closeFailure) {
            failure.addSuppressed(closeFailure);
        }
        rendered.clear();
        provider = "FancyHolograms".equals(failedProvider) ? selectProvider(true) : new NoHologramsProvider();
        // "None" is the no-op provider's name, so there is nothing to redraw.
        if ("None".equals(provider.name())) {
            return;
        }
        for (Course course : courses.courses()) {
            try {
                renderCourse(course, leaderboards.cachedTop(course.id()));
            } catch (RuntimeException fallbackFailure) {
                lastFailure = rootMessage(fallbackFailure);
                logger.log(Level.WARNING, "Fallback hologram provider failed; holograms are disabled.", fallbackFailure);
                try {
                    provider.close();
                } catch (RuntimeException closeFailure) {
                    fallbackFailure.addSuppressed(closeFailure);
                }
                rendered.clear();
                provider = new NoHologramsProvider();
                return;
            }
        }
    }

    /**
     * Walks to the deepest cause. For example, an UncheckedIOException wrapping an IOException
     * with message "disk full" yields "disk full". A root with a blank or missing message yields
     * its simple class name, such as "NullPointerException".
     */
    private static String rootMessage(Throwable failure) {
        Throwable current = failure;
        while (current.getCause() != null) {
            current = current.getCause();
        }
        String message = current.getMessage();
        return message == null || message.isBlank() ? current.getClass().getSimpleName() : message;
    }
}
