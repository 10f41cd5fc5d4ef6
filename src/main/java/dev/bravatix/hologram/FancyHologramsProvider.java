/*
 * Manages course holograms through FancyHolograms, supporting either of two package layouts of its
 * API, both loaded through the dependency plugin's class loader. The constructor picks the first
 * TextHologramData class that loads and a hologram manager. Later calls look holograms up by
 * course name, build or edit their text data, and register and refresh them. Course ids are
 * recorded in owned so close can remove them. API differences are handled by trying method names
 * in order, and a missing required method raises IllegalStateException.
 */
package dev.bravatix.hologram;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

public final class FancyHologramsProvider implements HologramProvider {

    /**
     * The lists are tried in order, so the first package is preferred when both could load.
     */
    private static final List<String> API_PLUGIN_CLASSES = List.of(
            "de.oliver.fancyholograms.api.FancyHologramsPlugin",
            "com.fancyinnovations.fancyholograms.api.FancyHologramsPlugin"
    );
    private static final List<String> TEXT_DATA_CLASSES = List.of(
            "de.oliver.fancyholograms.api.data.TextHologramData",
            "com.fancyinnovations.fancyholograms.api.data.TextHologramData"
    );

    private final MiniMessage miniMessage;
    private final Object manager;
    private final Class<?> textDataClass;
    /**
     * This label is derived from the package prefix of the loaded data class and is what details
     * reports.
     */
    private final String adapter;
    private final Set<UUID> owned = new HashSet<>();

    public FancyHologramsProvider(final Plugin dependency, final MiniMessage miniMessage) {
        Objects.requireNonNull(dependency, "dependency");
        this.miniMessage = Objects.requireNonNull(miniMessage, "miniMessage");
        final ClassLoader loader = dependency.getClass().getClassLoader();
        // The data class must be loaded before the adapter label is computed, because the label is
        // read from its name.
        this.textDataClass = loadFirst(loader, TEXT_DATA_CLASSES);
        this.manager = resolveManager(dependency, loader);
        this.adapter = textDataClass.getName().startsWith("de.oliver") ? "FancyHolograms stable API" : "FancyHolograms current API";
    }

    @Override
    public String name() {
        return "FancyHolograms";
    }

    @Override
    public String details() {
        return adapter;
    }

    @Override
    public void createOrUpdate(final UUID courseId, final HologramRender render) {
        Objects.requireNonNull(courseId, "courseId");
        Objects.requireNonNull(render, "render");
        final String name = HologramNames.forCourse(courseId);
        // Lines are serialized to MiniMessage tag strings with the injected MiniMessage instance.
        final List<String> lines = render.lines().stream().map(miniMessage::serialize).toList();
        final Object existing = find(name).orElse(null);
        if (existing == null) {
            // The steps for a new hologram are to build its data, fill in text and flags, create
            // it from the manager, mark it non-persistent where supported, register and refresh
            // it, and then confirm that lookup finds it.
            final Object data = createData(name, render.location());
            configureData(data, render, lines);
            final Object hologram = ReflectionSupport.invoke(manager, "create", data);
            ReflectionSupport.invokeIfPresent(hologram, "setPersistent", false);
            addToManager(hologram);
            update(hologram);
            // The lookup check turns a silent registration failure into an exception instead of a
            // missing hologram.
            if (find(name).isEmpty()) {
                throw new IllegalStateException("FancyHolograms did not register the new hologram " + name);
            }
        } else {
            // An existing hologram has its own data object edited in place and is then refreshed,
            // so no new hologram is created.
            final Object data = ReflectionSupport.invoke(existing, "getData");
            setLocation(data, render.location());
            configureData(data, render, lines);
            update(existing);
        }
        owned.add(courseId);
    }

    @Override
    public void remove(final UUID courseId) {
        Objects.requireNonNull(courseId, "courseId");
        final String name = HologramNames.forCourse(courseId);
        final Object existing = find(name).orElse(null);
        if (existing != null) {
            // Four removal calls are tried in order; the result of the last is ignored, so remove
            // does not throw even when the manager has none of them.
            if (
                    !ReflectionSupport.invokeIfPresent(manager, "removeHologram", existing) &&
                    !ReflectionSupport.invokeIfPresent(manager, "remove", existing) &&
                    !ReflectionSupport.invokeIfPresent(manager, "removeHologram", name)
            ) {
                ReflectionSupport.invokeIfPresent(manager, "remove", name);
            }
        }
        // The course id leaves owned whether or not a hologram was found.
        owned.remove(courseId);
    }

    @Override
    public void close() {
        // The loop runs over a copy because remove changes owned during the loop.
        for (final UUID courseId : List.copyOf(owned)) {
            remove(courseId);
        }
    }

    private Optional<Object> find(final String name) {
        final Object result;
        // getHologram is preferred over findHologram when the manager has both; the raw result
        // goes through ReflectionSupport.asOptional before being returned.
        if (ReflectionSupport.hasMethod(manager, "getHologram", name)) {
            result = ReflectionSupport.invoke(manager, "getHologram", name);
        } else if (ReflectionSupport.hasMethod(manager, "findHologram", name)) {
            result = ReflectionSupport.invoke(manager, "findHologram", name);
        } else {
            throw new IllegalStateException("FancyHolograms manager has no hologram lookup method");
        }
        return ReflectionSupport.asOptional(result);
    }

    private Object createData(final String name, final Location location) {
        // A constructor taking the name and location is used when one fits; otherwise a static
        // getDefault(name) result gets its location set afterwards.
        if (ReflectionSupport.hasCompatibleConstructor(textDataClass, name, location)) {
            return ReflectionSupport.construct(textDataClass, name, location);
        }
        if (ReflectionSupport.hasStaticMethod(textDataClass, "getDefault", name)) {
            final Object data = ReflectionSupport.invokeStatic(textDataClass, "getDefault", name);
            setLocation(data, location);
            return data;
        }
        throw new IllegalStateException("No supported TextHologramData factory found on " + textDataClass.getName());
    }

    private void addToManager(final Object hologram) {
        if (
                !ReflectionSupport.invokeIfPresent(manager, "addHologram", hologram) &&
                !ReflectionSupport.invokeIfPresent(manager, "add", hologram) &&
                !ReflectionSupport.invokeIfPresent(manager, "register", hologram)
        ) {
            throw new IllegalStateException("FancyHolograms manager has no registration method");
        }
    }

    private static void update(final Object hologram) {
        // Both forceUpdate and queueUpdate are attempted, and the older method names are called
        // only when neither is present.
        final boolean forced = ReflectionSupport.invokeIfPresent(hologram, "forceUpdate");
        final boolean queued = ReflectionSupport.invokeIfPresent(hologram, "queueUpdate");
        if (!forced && !queued) {
            ReflectionSupport.invokeIfPresent(hologram, "updateHologram");
            ReflectionSupport.invokeIfPresent(hologram, "update");
        }
    }

    private static void configureData(
            final Object data,
            final HologramRender render,
            final List<String> lines
    ) {
        // Setting the text is required, whereas the persistence, shadow and see-through setters
        // are applied only where the data class has them.
        if (
                !ReflectionSupport.invokeIfPresent(data, "setText", lines) &&
                !ReflectionSupport.invokeIfPresent(data, "setLines", lines)
        ) {
            throw new IllegalStateException("FancyHolograms text data has no text setter");
        }
        ReflectionSupport.invokeIfPresent(data, "setPersistent", false);
        ReflectionSupport.invokeIfPresent(data, "setTextShadow", render.textShadow());
        ReflectionSupport.invokeIfPresent(data, "setSeeThrough", render.seeThrough());
    }

    private static void setLocation(final Object data, final Location location) {
        // A setLocation setter is tried first, then a method named location taking the same
        // argument.
        if (!ReflectionSupport.invokeIfPresent(data, "setLocation", location)) {
            ReflectionSupport.invokeIfPresent(data, "location", location);
        }
    }

    /**
     * Each API class is asked for its static get and then for getHologramManager, and a class that
     * lacks either step moves on to the next. After that, the plugin instance's own manager
     * getters are tried, under two spellings.
     */
    private static Object resolveManager(final Plugin dependency, final ClassLoader loader) {
        for (final String className : API_PLUGIN_CLASSES) {
            try {
                final Class<?> apiClass = Class.forName(className, true, loader);
                if (!ReflectionSupport.hasStaticMethod(apiClass, "get")) {
                    continue;
                }
                final Object api = ReflectionSupport.invokeStatic(apiClass, "get");
                if (api == null || !ReflectionSupport.hasMethod(api, "getHologramManager")) {
                    continue;
                }
                return ReflectionSupport.invoke(api, "getHologramManager");
            } catch (final ClassNotFoundException ignored) {
                // Try the next known FancyHolograms package.
            }
        }
        if (ReflectionSupport.hasMethod(dependency, "getHologramManager")) {
            return ReflectionSupport.invoke(dependency, "getHologramManager");
        }
        if (ReflectionSupport.hasMethod(dependency, "getHologramsManager")) {
            return ReflectionSupport.invoke(dependency, "getHologramsManager");
        }
        throw new IllegalStateException("FancyHolograms does not expose a supported hologram manager");
    }

    /**
     * This returns the first listed class that loads and initializes, and throws only when none of
     * them exist.
     */
    private static Class<?> loadFirst(final ClassLoader loader, final List<String> classNames) {
        for (final String className : classNames) {
            try {
                return Class.forName(className, true, loader);
            } catch (final ClassNotFoundException ignored) {
                // The loaded jar may be the stable release or the newer FancyInnovations package.
            }
        }
        throw new IllegalStateException("FancyHolograms was found, but no supported TextHologramData class exists");
    }
}
