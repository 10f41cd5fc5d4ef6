package dev.bravatix.bootstrap;

import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Runs work on the server thread: at once when already there, else on the next tick.
 */
public final class PaperMainThreadExecutor implements MainThreadExecutor {
    private final JavaPlugin plugin;

    public PaperMainThreadExecutor(final JavaPlugin plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    @Override
    public boolean isMainThread() {
        return Bukkit.isPrimaryThread();
    }

    @Override
    public void execute(final Runnable task) {
        Objects.requireNonNull(task, "task");
        if (isMainThread()) {
            task.run();
        } else {
            plugin.getServer().getScheduler().runTask(plugin, task);
        }
    }
}
