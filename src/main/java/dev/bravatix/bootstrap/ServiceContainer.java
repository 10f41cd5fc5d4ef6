/*
 * Bundles every long-lived service the plugin builds into one record and shuts them down together
 * through close. The compact constructor rejects any missing service up front, so a partly built
 * container cannot exist. Close calls eight of the fifteen components in a fixed order.
 */
package dev.bravatix.bootstrap;

import dev.bravatix.config.ConfigManager;
import dev.bravatix.course.CourseManager;
import dev.bravatix.database.DatabaseManager;
import dev.bravatix.database.repository.CourseRepository;
import dev.bravatix.database.repository.LeaderboardRepository;
import dev.bravatix.database.repository.RecordRepository;
import dev.bravatix.hologram.HologramManager;
import dev.bravatix.listener.DynamicRunListener;
import dev.bravatix.placeholder.PlaceholderIntegration;
import dev.bravatix.placeholder.PlaceholderService;
import dev.bravatix.presentation.MessageService;
import dev.bravatix.record.LeaderboardService;
import dev.bravatix.run.HudManager;
import dev.bravatix.run.ParkourController;
import dev.bravatix.run.PlayerRunManager;

import java.util.Objects;

public record ServiceContainer(
        ConfigManager configManager,
        MessageService messages,
        DatabaseManager databaseManager,
        CourseRepository courseRepository,
        RecordRepository recordRepository,
        LeaderboardRepository leaderboardRepository,
        CourseManager courseManager,
        LeaderboardService leaderboardService,
        HologramManager hologramManager,
        PlaceholderService placeholderService,
        PlaceholderIntegration placeholderIntegration,
        PlayerRunManager playerRunManager,
        HudManager hudManager,
        ParkourController parkourController,
        DynamicRunListener dynamicRunListener
) implements AutoCloseable {
    /**
     * Each component is required; a null throws NullPointerException naming the field before the
     * record can be used.
     */
    public ServiceContainer {
        Objects.requireNonNull(configManager, "configManager");
        Objects.requireNonNull(messages, "messages");
        Objects.requireNonNull(databaseManager, "databaseManager");
        Objects.requireNonNull(courseRepository, "courseRepository");
        Objects.requireNonNull(recordRepository, "recordRepository");
        Objects.requireNonNull(leaderboardRepository, "leaderboardRepository");
        Objects.requireNonNull(courseManager, "courseManager");
        Objects.requireNonNull(leaderboardService, "leaderboardService");
        Objects.requireNonNull(hologramManager, "hologramManager");
        Objects.requireNonNull(placeholderService, "placeholderService");
        Objects.requireNonNull(placeholderIntegration, "placeholderIntegration");
        Objects.requireNonNull(playerRunManager, "playerRunManager");
        Objects.requireNonNull(hudManager, "hudManager");
        Objects.requireNonNull(parkourController, "parkourController");
        Objects.requireNonNull(dynamicRunListener, "dynamicRunListener");
    }

    @Override
    public void close() {
        // Order runs from the parkour controller, run listener and HUD, through the placeholder
        // integration, holograms, placeholder service and leaderboard service, and ends with the
        // database, so the database is still open while the others close. Configuration, messages,
        // repositories, and the course and run managers get no close call here. An exception from
        // one close skips every later one, including the database.
        this.parkourController.close();
        this.dynamicRunListener.close();
        this.hudManager.close();
        this.placeholderIntegration.close();
        this.hologramManager.close();
        this.placeholderService.close();
        this.leaderboardService.close();
        this.databaseManager.close();
    }
}
