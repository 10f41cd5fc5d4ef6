/*
 * Registers the attached gameplay listener with Bukkit only while activeRunCountChanged reports a
 * positive count, and unregisters it when the count drops to zero. Each count is then forwarded to
 * every observer added through addActivityListener. attach must be called once before the first
 * positive count, otherwise register throws. The registered flag turns repeated positive or zero
 * counts into no-ops. attach, count changes and close insist on the main server thread, while
 * observers may be added from any thread.
 */
package dev.bravatix.listener;

import dev.bravatix.run.RunActivityListener;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Owns listener registration for the hot path so unrelated gameplay events
 * never reach BravaTix while no run exists.
 */
public final class DynamicRunListener implements RunActivityListener, AutoCloseable {

    private final JavaPlugin plugin;
    /**
     * Copy-on-write, so observers can be added while a notification loop is iterating.
     */
    private final List<RunActivityListener> activityListeners = new CopyOnWriteArrayList<>();
    private Listener listener;
    /**
     * True while Bukkit holds the attached listener's handlers; only register and unregister
     * change it.
     */
    private boolean registered;

    public DynamicRunListener(JavaPlugin plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    public void attach(Listener newListener) {
        requireMainThread();
        if (listener != null) {
            throw new IllegalStateException("Dynamic run listener is already attached");
        }
        listener = Objects.requireNonNull(newListener, "newListener");
    }

    public void addActivityListener(RunActivityListener activityListener) {
        activityListeners.add(Objects.requireNonNull(activityListener, "activityListener"));
    }

    @Override
    public void activeRunCountChanged(int activeRunCount) {
        requireMainThread();
        // A negative count throws before any registration change or observer notification.
        if (activeRunCount < 0) {
            throw new IllegalArgumentException("activeRunCount must not be negative");
        }

        if (activeRunCount > 0) {
            register();
        } else {
            unregister();
        }

        // Observers are told only after the registration state matches the new count.
        for (RunActivityListener observer : activityListeners) {
            observer.activeRunCountChanged(activeRunCount);
        }
    }

    public boolean isRegistered() {
        return registered;
    }

    @Override
    public void close() {
        requireMainThread();
        unregister();
        // The attached listener stays set, so a later attach still throws.
        activityListeners.clear();
    }

    private void register() {
        if (registered) {
            return;
        }
        if (listener == null) {
            throw new IllegalStateException("Dynamic run listener has not been attached");
        }

        plugin.getServer().getPluginManager().registerEvents(listener, plugin);
        registered = true;
    }

    private void unregister() {
        // With no listener attached nothing can have been registered.
        if (!registered || listener == null) {
            return;
        }

        HandlerList.unregisterAll(listener);
        registered = false;
    }

    private static void requireMainThread() {
        if (!Bukkit.isPrimaryThread()) {
            throw new IllegalStateException("Listener registration must run on the main thread");
        }
    }
}
