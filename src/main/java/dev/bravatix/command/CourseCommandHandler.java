/*
 * Carries out course administration commands: creating and deleting courses, placing start, finish
 * and checkpoint triggers, placing or removing a leaderboard, and changing per-course settings.
 * Checks run in a fixed order: plugin readiness, then a player sender where a location is needed,
 * then the course lookup, then the world match. Each failed check has already messaged the sender
 * and returns 0. Changes go to the course manager as asynchronous operations, so success and
 * failure messages are sent from completion callbacks. A return value of Command.SINGLE_SUCCESS
 * means only that the change was submitted, not that it was saved.
 */
package dev.bravatix.command;

import com.mojang.brigadier.Command;

import dev.bravatix.config.ConfigManager;
import dev.bravatix.config.PluginConfig;
import dev.bravatix.course.BlockPosition;
import dev.bravatix.course.Course;
import dev.bravatix.course.CourseManager;
import dev.bravatix.course.CourseOperationException;
import dev.bravatix.course.CourseSettings;
import dev.bravatix.course.FailBehavior;
import dev.bravatix.course.LeaderboardLocation;
import dev.bravatix.course.Position;
import dev.bravatix.course.TeleportBehavior;
import dev.bravatix.course.WorldReference;
import dev.bravatix.presentation.MessageService;

import java.time.Instant;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletionException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;
import java.util.logging.Level;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** Implements command behavior independently from Paper's command registry. */
public final class CourseCommandHandler {

  private final JavaPlugin plugin;
  /**
   * Checked by every course-changing command before it does anything; while false, the sender gets
   * the not-ready message.
   */
  private final BooleanSupplier ready;
  private final ConfigManager config;
  private final CourseManager courses;
  private final MessageService messages;
  /**
   * Supplies the plate and return point used by the start, finish and checkpoint commands.
   */
  private final AdminBlockSelector selector;

  public CourseCommandHandler(
      JavaPlugin plugin,
      BooleanSupplier ready,
      ConfigManager config,
      CourseManager courses,
      MessageService messages,
      AdminBlockSelector selector) {
    this.plugin = Objects.requireNonNull(plugin, "plugin");
    this.ready = Objects.requireNonNull(ready, "ready");
    this.config = Objects.requireNonNull(config, "config");
    this.courses = Objects.requireNonNull(courses, "courses");
    this.messages = Objects.requireNonNull(messages, "messages");
    this.selector = Objects.requireNonNull(selector, "selector");
  }

  /**
   * The fail height is placed below the creator's current Y by the configured default offset. For
   * example, standing at Y 70 with an offset of 5 gives a fail height of 65.
   */
  public int create(CommandSender sender, String name) {
    Player player = requireReadyPlayer(sender);
    if (player == null) {
      return 0;
    }
    PluginConfig defaults = config.snapshot().pluginConfig();
    double failHeight = player.getLocation().getY() - defaults.defaultFailOffset();
    World world = player.getWorld();
    // Catches only an IllegalArgumentException thrown while the create request is being made.
    // Failures inside the returned future reach handleFailure instead.
    try {
      courses
          .create(
              name,
              new WorldReference(world.getUID(), world.getName()),
              failHeight,
              defaults.defaultCourseSettings(),
              Instant.now())
          .whenComplete(
              (created, failure) -> {
                if (failure != null) {
                  handleFailure(sender, name, failure);
                  return;
                }
                // Values come from the created course as returned, so the name and fail height
                // shown are the stored ones.
                messages.send(
                    sender,
                    "command.course-created",
                    Placeholder.unparsed("course", created.name()),
                    Placeholder.unparsed("world", created.world().name()),
                    Placeholder.unparsed("fail_height", formatNumber(created.failHeight())));
              });
    } catch (IllegalArgumentException exception) {
      messages.send(
          sender, "command.invalid-course-name", Placeholder.unparsed("reason", exception.getMessage()));
      return 0;
    }
    // Reached as soon as creation is submitted; a later failure is reported only through the
    // callback.
    return Command.SINGLE_SUCCESS;
  }

  /**
   * Needs no player or world, so the console can delete courses too.
   */
  public int delete(CommandSender sender, String name) {
    if (!ensureReady(sender)) {
      return 0;
    }
    courses
        .delete(name)
        .whenComplete(
            (deleted, failure) -> {
              if (failure != null) {
                handleFailure(sender, name, failure);
                return;
              }
              // Shows the typed name, trimmed, rather than anything from the deletion result.
              messages.send(
                  sender, "command.course-deleted", Placeholder.unparsed("course", displayName(name)));
            });
    return Command.SINGLE_SUCCESS;
  }

  public int setStart(CommandSender sender, String name) {
    Player player = requireReadyPlayer(sender);
    if (player == null) {
      return 0;
    }
    // The course is read here only for the existence and world checks. The change itself is
    // applied to whatever course the manager holds when updateCourse runs.
    Course course = requireCourse(sender, name);
    if (course == null || !requireCourseWorld(sender, player, course)) {
      return 0;
    }
    // All three trigger commands use the same plate lookup, so the plate may be under the player
    // or up to five blocks away in view.
    Optional<AdminBlockSelector.PressurePlateSelection> selected = selector.select(player);
    if (selected.isEmpty()) {
      messages.send(sender, "command.pressure-plate-required");
      return 0;
    }
    AdminBlockSelector.PressurePlateSelection selection = selected.orElseThrow();
    updateCourse(
        sender,
        name,
        current -> current.withStart(selection.point(), Instant.now()),
        updated ->
            messages.send(
                sender,
                "command.start-set",
                Placeholder.unparsed("course", updated.name()),
                Placeholder.unparsed("location", formatBlock(selection.point().trigger()))));
    return Command.SINGLE_SUCCESS;
  }

  public int setFinish(CommandSender sender, String name) {
    Player player = requireReadyPlayer(sender);
    if (player == null) {
      return 0;
    }
    Course course = requireCourse(sender, name);
    if (course == null || !requireCourseWorld(sender, player, course)) {
      return 0;
    }
    Optional<AdminBlockSelector.PressurePlateSelection> selected = selector.select(player);
    if (selected.isEmpty()) {
      messages.send(sender, "command.pressure-plate-required");
      return 0;
    }
    // The finish keeps only the plate's block coordinates; the selection's return position is
    // dropped.
    BlockPosition position = selected.orElseThrow().point().trigger();
    updateCourse(
        sender,
        name,
        current -> current.withFinish(position, Instant.now()),
        updated ->
            messages.send(
                sender,
                "command.finish-set",
                Placeholder.unparsed("course", updated.name()),
                Placeholder.unparsed("location", formatBlock(position))));
    return Command.SINGLE_SUCCESS;
  }

  public int addCheckpoint(CommandSender sender, String name) {
    Player player = requireReadyPlayer(sender);
    if (player == null) {
      return 0;
    }
    Course course = requireCourse(sender, name);
    if (course == null || !requireCourseWorld(sender, player, course)) {
      return 0;
    }
    Optional<AdminBlockSelector.PressurePlateSelection> selected = selector.select(player);
    if (selected.isEmpty()) {
      messages.send(sender, "command.pressure-plate-required");
      return 0;
    }
    AdminBlockSelector.PressurePlateSelection selection = selected.orElseThrow();
    updateCourse(
        sender,
        name,
        current -> current.addCheckpoint(selection.point(), Instant.now()),
        updated ->
            messages.send(
                sender,
                "command.checkpoint-added",
                Placeholder.unparsed("course", updated.name()),
                Placeholder.unparsed("checkpoint", Integer.toString(updated.checkpoints().size())),
                Placeholder.unparsed("location", formatBlock(selection.point().trigger()))));
    return Command.SINGLE_SUCCESS;
  }

  public int removeCheckpoint(CommandSender sender, String name) {
    if (!ensureReady(sender)) {
      return 0;
    }
    Course course = requireCourse(sender, name);
    if (course == null) {
      return 0;
    }
    // Rejected up front, so an empty checkpoint list never reaches removeLastCheckpoint.
    if (course.checkpoints().isEmpty()) {
      messages.send(
          sender, "command.no-checkpoints", Placeholder.unparsed("course", course.name()));
      return 0;
    }
    // The count before removal is the number of the removed last checkpoint. With 3 checkpoints,
    // the message reports checkpoint 3.
    int removedOrder = course.checkpoints().size();
    updateCourse(
        sender,
        name,
        current -> current.removeLastCheckpoint(Instant.now()),
        updated ->
            messages.send(
                sender,
                "command.checkpoint-removed",
                Placeholder.unparsed("course", updated.name()),
                Placeholder.unparsed("checkpoint", Integer.toString(removedOrder))));
    return Command.SINGLE_SUCCESS;
  }

  public int createLeaderboard(CommandSender sender, String name) {
    Player player = requireReadyPlayer(sender);
    if (player == null) {
      return 0;
    }
    Course course = requireCourse(sender, name);
    if (course == null || !requireCourseWorld(sender, player, course)) {
      return 0;
    }
    // The leaderboard is placed exactly at the player's position and facing, in the player's
    // world, which requireCourseWorld has already matched to the course.
    Location location = player.getLocation();
    LeaderboardLocation leaderboard =
        new LeaderboardLocation(
            new WorldReference(player.getWorld().getUID(), player.getWorld().getName()),
            new Position(
                location.getX(),
                location.getY(),
                location.getZ(),
                location.getYaw(),
                location.getPitch()));
    updateCourse(
        sender,
        name,
        current -> current.withLeaderboard(leaderboard, Instant.now()),
        updated ->
            messages.send(
                sender,
                "command.leaderboard-created",
                Placeholder.unparsed("course", updated.name())));
    return Command.SINGLE_SUCCESS;
  }

  public int removeLeaderboard(CommandSender sender, String name) {
    if (!ensureReady(sender)) {
      return 0;
    }
    Course course = requireCourse(sender, name);
    if (course == null) {
      return 0;
    }
    // Only an existing leaderboard can be removed. Otherwise the sender is told and no update is
    // submitted.
    if (course.leaderboard().isEmpty()) {
      messages.send(sender, "command.no-leaderboard", Placeholder.unparsed("course", course.name()));
      return 0;
    }
    updateCourse(
        sender,
        name,
        current -> current.withoutLeaderboard(Instant.now()),
        updated ->
            messages.send(
                sender,
                "command.leaderboard-removed",
                Placeholder.unparsed("course", updated.name())));
    return Command.SINGLE_SUCCESS;
  }

  /**
   * Fail height is a field of the course itself, so it is replaced directly rather than through
   * the settings object.
   */
  public int setFailHeight(CommandSender sender, String name, double height) {
    return updateSetting(
        sender,
        name,
        "fail-height",
        formatNumber(height),
        course -> course.withFailHeight(height, Instant.now()));
  }

  public int setFallRecovery(CommandSender sender, String name, boolean enabled) {
    return updateBooleanSetting(
        sender,
        name,
        "fall-recovery",
        enabled,
        settings -> settings.withFallRecoveryEnabled(enabled));
  }

  public int setResetTimer(CommandSender sender, String name, boolean enabled) {
    return updateBooleanSetting(
        sender,
        name,
        "reset-timer-on-fail",
        enabled,
        settings -> settings.withResetTimerOnFail(enabled));
  }

  /**
   * The value is parsed before readiness and course checks, so an unknown value is reported even
   * while the plugin is not ready.
   */
  public int setFailBehavior(CommandSender sender, String name, String value) {
    final FailBehavior behavior;
    try {
      behavior = FailBehavior.parse(value);
    } catch (IllegalArgumentException exception) {
      return invalidSettingValue(sender, "fail-behavior", value);
    }
    return updateSetting(
        sender,
        name,
        "fail-behavior",
        enumName(behavior),
        course -> course.withSettings(course.settings().withFailBehavior(behavior), Instant.now()));
  }

  public int setTeleportBehavior(CommandSender sender, String name, String value) {
    final TeleportBehavior behavior;
    try {
      behavior = TeleportBehavior.parse(value);
    } catch (IllegalArgumentException exception) {
      return invalidSettingValue(sender, "teleport-behavior", value);
    }
    return updateSetting(
        sender,
        name,
        "teleport-behavior",
        enumName(behavior),
        course ->
            course.withSettings(course.settings().withTeleportBehavior(behavior), Instant.now()));
  }

  public int setCheckpointParticles(CommandSender sender, String name, boolean enabled) {
    return updateBooleanSetting(
        sender,
        name,
        "checkpoint-particles",
        enabled,
        settings -> settings.withCheckpointParticlesEnabled(enabled));
  }

  public int setCheckpointSounds(CommandSender sender, String name, boolean enabled) {
    return updateBooleanSetting(
        sender,
        name,
        "checkpoint-sounds",
        enabled,
        settings -> settings.withCheckpointSoundsEnabled(enabled));
  }

  public int setIntegrity(CommandSender sender, String name, boolean enabled) {
    return updateBooleanSetting(
        sender, name, "integrity", enabled, settings -> settings.withIntegrityEnabled(enabled));
  }

  /**
   * A blank value is shown as ?, and other values are shown trimmed.
   */
  private int invalidSettingValue(CommandSender sender, String setting, String value) {
    messages.send(
        sender,
        "command.invalid-setting-value",
        Placeholder.unparsed("setting", setting),
        Placeholder.unparsed("value", displayName(value)));
    return 0;
  }

  /**
   * Turns a change to the settings object into a change to the course, so each boolean command
   * only supplies the settings method to call. The value is shown as true or false.
   */
  private int updateBooleanSetting(
      CommandSender sender,
      String name,
      String setting,
      boolean value,
      UnaryOperator<CourseSettings> settingsUpdate) {
    return updateSetting(
        sender,
        name,
        setting,
        Boolean.toString(value),
        course -> course.withSettings(settingsUpdate.apply(course.settings()), Instant.now()));
  }

  /**
   * The value text is fixed by the caller before the update, so the message shows the requested
   * value, not one read back from the saved course.
   */
  private int updateSetting(
      CommandSender sender,
      String name,
      String setting,
      String value,
      UnaryOperator<Course> update) {
    if (!ensureReady(sender)) {
      return 0;
    }
    // Existence is checked first, so a missing course gets the not-found message without
    // submitting an update.
    if (requireCourse(sender, name) == null) {
      return 0;
    }
    updateCourse(
        sender,
        name,
        update,
        course ->
            messages.send(
                sender,
                "command.setting-updated",
                Placeholder.unparsed("course", course.name()),
                Placeholder.unparsed("setting", setting),
                Placeholder.unparsed("value", value)));
    return Command.SINGLE_SUCCESS;
  }

  /**
   * Passes the operator to the manager's update and routes the result. Any failure goes to
   * handleFailure, keyed by the typed name; otherwise the updated course goes to the success
   * callback.
   */
  private void updateCourse(
      CommandSender sender,
      String name,
      UnaryOperator<Course> update,
      Consumer<Course> success) {
    courses
        .update(name, update)
        .whenComplete(
            (course, failure) -> {
              if (failure != null) {
                handleFailure(sender, name, failure);
                return;
              }
              success.accept(course);
            });
  }

  private boolean ensureReady(CommandSender sender) {
    if (ready.getAsBoolean()) {
      return true;
    }
    messages.send(sender, "plugin.not-ready");
    return false;
  }

  /**
   * Returns null after messaging the sender when the plugin is not ready or the sender is not a
   * player, such as the console. Callers then return 0.
   */
  private Player requireReadyPlayer(CommandSender sender) {
    if (!ensureReady(sender)) {
      return null;
    }
    if (sender instanceof Player player) {
      return player;
    }
    messages.send(sender, "command.players-only");
    return null;
  }

  /**
   * Returns null after a not-found message showing the trimmed name, or ? when the name is blank.
   */
  private Course requireCourse(CommandSender sender, String name) {
    Optional<Course> course = courses.findByName(name);
    if (course.isPresent()) {
      return course.orElseThrow();
    }
    messages.send(sender, "command.course-not-found", Placeholder.unparsed("course", displayName(name)));
    return null;
  }

  /**
   * Compares world UUIDs, not names, so a world with a different UID but the same name does not
   * count as the course's world.
   */
  private boolean requireCourseWorld(CommandSender sender, Player player, Course course) {
    if (course.world().uuid().equals(player.getWorld().getUID())) {
      return true;
    }
    messages.send(
        sender,
        "command.wrong-world",
        Placeholder.unparsed("course", course.name()),
        Placeholder.unparsed("world", course.world().name()));
    return false;
  }

  /**
   * Each listed CourseOperationException reason gets its own message. Any other reason falls to
   * the empty default and sends nothing. Every non-operation failure is logged as severe and
   * reported as a save failure.
   */
  private void handleFailure(CommandSender sender, String courseName, Throwable failure) {
    Throwable cause = unwrap(failure);
    if (cause instanceof CourseOperationException operation) {
      switch (operation.reason()) {
        case ALREADY_EXISTS ->
            messages.send(
                sender, "command.course-exists", Placeholder.unparsed("course", displayName(courseName)));
        case NOT_FOUND ->
            messages.send(
                sender,
                "command.course-not-found",
                Placeholder.unparsed("course", displayName(courseName)));
        case BUSY -> messages.send(sender, "command.course-busy");
        case TRIGGER_CONFLICT -> messages.send(sender, "command.trigger-conflict");
        case INVALID_COURSE ->
            messages.send(
                sender,
                "command.invalid-course-name",
                Placeholder.unparsed("reason", operation.getMessage()));
        case NOT_INITIALIZED -> messages.send(sender, "plugin.not-ready");
        default -> {}
      }
      return;
    }
    plugin.getLogger().log(Level.SEVERE, "Could not save course change.", cause);
    messages.send(sender, "command.course-save-failed");
  }

  /**
   * Removes one CompletionException layer, which futures wrap around exceptions from earlier
   * stages, so the instanceof check in handleFailure sees the real cause.
   */
  private static Throwable unwrap(Throwable failure) {
    if (failure instanceof CompletionException && failure.getCause() != null) {
      return failure.getCause();
    }
    return failure;
  }

  /**
   * Null or blank names show as ?, and others are trimmed: "  jump " shows as jump.
   */
  private static String displayName(String name) {
    return name == null || name.isBlank() ? "?" : name.trim();
  }

  private static String formatBlock(BlockPosition position) {
    return position.x() + ", " + position.y() + ", " + position.z();
  }

  /**
   * Whole values print without decimals and others with two, using the root locale for a dot
   * separator. 65.0 gives 65, and 64.375 gives 64.38.
   */
  private static String formatNumber(double value) {
    if (value == Math.rint(value)) {
      return Long.toString((long) value);
    }
    return String.format(Locale.ROOT, "%.2f", value);
  }

  /**
   * Lowercases a constant name and turns underscores into hyphens: LAST_CHECKPOINT becomes
   * last-checkpoint.
   */
  private static String enumName(Enum<?> value) {
    return value.name().toLowerCase(Locale.ROOT).replace('_', '-');
  }
}
