/*
 * Manages course holograms through DecentHolograms' static DHAPI class, loaded by reflection
 * through the dependency plugin's class loader. Each course maps to one hologram name from
 * HologramNames.forCourse. createOrUpdate either creates that hologram or moves it and rewrites
 * its lines, and remove deletes it. Course ids go into the owned set so close can remove every
 * hologram this provider created or updated. Where DHAPI method names or signatures vary, calls
 * are tried in turn until one is reported as done.
 */
package dev.bravatix.hologram;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.plugin.Plugin;

public final class DecentHologramsProvider implements HologramProvider {

    private static final String API_CLASS = "eu.decentsoftware.holograms.api.DHAPI";

    private final Class<?> apiClass;
    /**
     * Adventure components become legacy strings coded with the section sign, which is the text
     * form passed to DHAPI here.
     */
    private final LegacyComponentSerializer serializer = LegacyComponentSerializer.legacySection();
    /**
     * This holds course ids passed to createOrUpdate and not yet removed; close walks it.
     */
    private final Set<UUID> owned = new HashSet<>();

    public DecentHologramsProvider(final Plugin dependency) {
        Objects.requireNonNull(dependency, "dependency");
        // The API class is resolved through the dependency plugin's own class loader, since its
        // classes are reached only by reflection.
        this.apiClass = ReflectionSupport.load(dependency.getClass().getClassLoader(), API_CLASS);
    }

    @Override
    public String name() {
        return "DecentHolograms";
    }

    @Override
    public String details() {
        return "DecentHolograms DHAPI";
    }

    @Override
    public void createOrUpdate(final UUID courseId, final HologramRender render) {
        Objects.requireNonNull(courseId, "courseId");
        Objects.requireNonNull(render, "render");
        final String name = HologramNames.forCourse(courseId);
        final List<String> lines = render.lines().stream().map(serializer::serialize).toList();

        Object existing = ReflectionSupport.invokeStatic(apiClass, "getHologram", name);
        if (existing == null) {
            // The overload with an extra false argument is tried first; if it is absent, the
            // three-argument createHologram is called instead.
            if (
                    !ReflectionSupport.invokeStaticIfPresent(
                            apiClass,
                            "createHologram",
                            name,
                            render.location(),
                            false,
                            lines
                    )
            ) {
                ReflectionSupport.invokeStatic(apiClass, "createHologram", name, render.location(), lines);
            }
            // The hologram is fetched again by name, so a creation that DHAPI did not register
            // throws here rather than going unnoticed.
            existing = ReflectionSupport.invokeStatic(apiClass, "getHologram", name);
            if (existing == null) {
                throw new IllegalStateException("DecentHolograms did not register the new hologram " + name);
            }
        } else {
            // An existing hologram is moved first and then gets its lines replaced, so a changed
            // location and changed text both apply.
            move(existing, render);
            ReflectionSupport.invokeStatic(apiClass, "setHologramLines", existing, lines);
        }
        owned.add(courseId);
    }

    @Override
    public void remove(final UUID courseId) {
        Objects.requireNonNull(courseId, "courseId");
        final String name = HologramNames.forCourse(courseId);
        final Object existing = ReflectionSupport.invokeStatic(apiClass, "getHologram", name);
        if (existing != null) {
            // Removal is tried by name, then by hologram object, then through delete or destroy on
            // the hologram itself; it throws only when none of the four is reported as done.
            if (
                    !ReflectionSupport.invokeStaticIfPresent(apiClass, "removeHologram", name) &&
                    !ReflectionSupport.invokeStaticIfPresent(apiClass, "removeHologram", existing) &&
                    !ReflectionSupport.invokeIfPresent(existing, "delete") &&
                    !ReflectionSupport.invokeIfPresent(existing, "destroy")
            ) {
                throw new IllegalStateException("DecentHolograms exposes no supported removal method");
            }
        }
        // The course id is dropped from owned even when no hologram was found, so close does not
        // retry it.
        owned.remove(courseId);
    }

    private void move(final Object existing, final HologramRender render) {
        if (
                ReflectionSupport.invokeStaticIfPresent(apiClass, "moveHologram", existing, render.location()) ||
                ReflectionSupport.invokeStaticIfPresent(apiClass, "setHologramLocation", existing, render.location()) ||
                ReflectionSupport.invokeIfPresent(existing, "setLocation", render.location()) ||
                ReflectionSupport.invokeIfPresent(existing, "teleport", render.location())
        ) {
            return;
        }
        throw new IllegalStateException("DecentHolograms exposes no supported location update method");
    }

    @Override
    public void close() {
        // The loop runs over a copy because remove takes ids out of owned, and changing a HashSet
        // while iterating it directly would throw ConcurrentModificationException.
        for (final UUID courseId : List.copyOf(owned)) {
            remove(courseId);
        }
    }
}
