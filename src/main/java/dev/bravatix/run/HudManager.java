/*
 * Shows each running player's course, elapsed time, personal best and checkpoint count on the
 * action bar. A repeating scheduler task renders all active runs. activeRunCountChanged starts
 * that task when the count is above zero and stops it at zero. reload restarts it so a new
 * interval or enable flag applies, and close cancels it. showNow renders one player immediately,
 * and clear blanks the bar when the settings ask for it.
 */
package dev.bravatix.run;

import dev.bravatix.config.ConfigManager;
import dev.bravatix.config.HudSettings;
import dev.bravatix.presentation.TimeFormatter;
import dev.bravatix.record.LeaderboardService;
import dev.bravatix.record.PlayerRecord;

import java.util.Objects;
import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class HudManager implements RunActivityListener, AutoCloseable {
    private final JavaPlugin plugin;
    private final PlayerRunManager runs;
    private final LeaderboardService leaderboards;
    private final ConfigManager configManager;
    private final TimeFormatter timeFormatter;
    private final MiniMessage miniMessage;
    /**
     * Null whenever no repeating render is scheduled; startTask and stopTask keep at most one task
     * alive.
     */
    private BukkitTask task;

    public HudManager(
        JavaPlugin plugin,
        PlayerRunManager runs,
        LeaderboardService leaderboards,
        ConfigManager configManager,
        TimeFormatter timeFormatter,
        MiniMessage miniMessage
    ) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.runs = Objects.requireNonNull(runs, "runs");
        this.leaderboards = Objects.requireNonNull(leaderboards, "leaderboards");
        this.configManager = Objects.requireNonNull(configManager, "configManager");
        this.timeFormatter = Objects.requireNonNull(timeFormatter, "timeFormatter");
        this.miniMessage = Objects.requireNonNull(miniMessage, "miniMessage");
    }

    @Override
    public void activeRunCountChanged(int activeRunCount) {
        // This runs on every count change, not only when the count crosses zero; startTask returns
        // early if a task exists, so repeated positive counts schedule nothing extra.
        if (activeRunCount > 0) {
            startTask();
        } else {
            stopTask();
        }
    }

    public void showNow(Player player, ActiveRun run) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(run, "run");
        if (settings().enabled()) {
            player.sendActionBar(render(run));
        }
    }

    public void clear(Player player) {
        Objects.requireNonNull(player, "player");
        if (settings().clearOnEnd()) {
            player.sendActionBar(Component.empty());
        }
    }

    public void reload() {
        // Stopping first means the next task uses the current updateIntervalTicks; if the HUD is
        // now disabled, startTask returns early and no task runs.
        stopTask();
        if (runs.size() > 0) {
            startTask();
            // Draws at once instead of waiting for the task's first run.
            renderAll();
        }
    }

    @Override
    public void close() {
        stopTask();
    }

    private void startTask() {
        if (task != null || !settings().enabled()) {
            return;
        }
        int interval = settings().updateIntervalTicks();
        // A delay of 0 runs the first render on the next server tick, then once every interval
        // ticks.
        task = plugin.getServer().getScheduler().runTaskTimer(plugin, this::renderAll, 0L, interval);
    }

    private void stopTask() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    private void renderAll() {
        // The enable flag is checked on every run, so the task cancels itself if the HUD was
        // turned off.
        if (!settings().enabled()) {
            stopTask();
            return;
        }
        for (ActiveRun run : runs.activeRuns()) {
            Player player = Bukkit.getPlayer(run.playerId());
            // Runs whose player is offline or not found are kept but skipped.
            if (player != null && player.isOnline()) {
                player.sendActionBar(render(run));
            }
        }
    }

    private Component render(ActiveRun run) {
        String time = timeFormatter.format(
            runs.elapsedMillis(run),
            configManager.snapshot().pluginConfig().timeFormat()
        );
        Optional<PlayerRecord> personalBest = leaderboards.cachedBest(run.course().id(), run.playerId());
        // Shows "-" when cachedBest has no record for this course and player.
        String best = personalBest
            .map(record -> timeFormatter.format(
                record.bestTimeMillis(),
                configManager.snapshot().pluginConfig().timeFormat()
            ))
            .orElse("-");
        // Placeholder.unparsed inserts the values as plain text, so MiniMessage tags inside a
        // course name are not parsed; the format can use course, time, best, checkpoint and
        // checkpoints.
        return miniMessage.deserialize(
            settings().actionBarFormat(),
            Placeholder.unparsed("course", run.course().name()),
            Placeholder.unparsed("time", time),
            Placeholder.unparsed("best", best),
            Placeholder.unparsed("checkpoint", Integer.toString(run.completedCheckpoints())),
            Placeholder.unparsed("checkpoints", Integer.toString(run.course().checkpoints().size()))
        );
    }

    /**
     * Read through the current snapshot each time, so reloaded HUD settings apply without
     * rebuilding this manager.
     */
    private HudSettings settings() {
        return configManager.snapshot().pluginConfig().cosmetics().hud();
    }
}
