/*
 * Answers course queries: listing every loaded course, showing one course's setup, and showing the
 * sender's best time and rank on a course. list and info read course state directly and reply at
 * once. stats starts a lookup in the leaderboard service and replies later on the server's main
 * thread through sendStats. Each method returns a Brigadier result code, 1 on success and 0 when
 * the sender or the course is invalid.
 */
package dev.bravatix.command;

import com.mojang.brigadier.Command;

import dev.bravatix.BravaTixPlugin;
import dev.bravatix.config.ConfigManager;
import dev.bravatix.course.Course;
import dev.bravatix.course.CourseManager;
import dev.bravatix.presentation.MessageService;
import dev.bravatix.presentation.TimeFormatter;
import dev.bravatix.record.LeaderboardService;
import dev.bravatix.record.PlayerStats;

import java.util.Objects;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class QolCommandHandler {
  private final BravaTixPlugin plugin;
  private final CourseManager courses;
  private final LeaderboardService leaderboards;
  private final ConfigManager configManager;
  private final MessageService messages;
  private final TimeFormatter timeFormatter;

  public QolCommandHandler(BravaTixPlugin plugin, CourseManager courses,
                           LeaderboardService leaderboards,
                           ConfigManager configManager, MessageService messages,
                           TimeFormatter timeFormatter) {
    this.plugin = Objects.requireNonNull(plugin, "plugin");
    this.courses = Objects.requireNonNull(courses, "courses");
    this.leaderboards = Objects.requireNonNull(leaderboards, "leaderboards");
    this.configManager = Objects.requireNonNull(configManager, "configManager");
    this.messages = Objects.requireNonNull(messages, "messages");
    this.timeFormatter = Objects.requireNonNull(timeFormatter, "timeFormatter");
  }

  /**
   * An empty course list still counts as success; only the empty-list message is sent, without a
   * header.
   */
  public int list(CommandSender sender) {
    var loaded = courses.courses();
    if (loaded.isEmpty()) {
      messages.send(sender, "command.course-list-empty");
      return Command.SINGLE_SUCCESS;
    }
    messages.send(sender, "command.course-list-header",
      Placeholder.unparsed("count", Integer.toString(loaded.size())));
    // A course shows as ready when isRunnable() holds and as incomplete otherwise; the checkpoint
    // count is the size of its checkpoint list.
    for (var course : loaded) {
      messages.send(sender, "command.course-list-entry",
        Placeholder.unparsed("course", course.name()),
        Placeholder.unparsed("world", course.world().name()),
        Placeholder.unparsed("checkpoints", Integer.toString(course.checkpoints().size())),
        Placeholder.unparsed("status", course.isRunnable() ? "ready" : "incomplete"));
    }
    return Command.SINGLE_SUCCESS;
  }

  /**
   * Returns 0 with a not-found message for an unknown name, since the command's suggestions do not
   * stop arbitrary names from being typed.
   */
  public int info(CommandSender sender, String courseName) {
    Course course = courses.findByName(courseName).orElse(null);
    if (course == null) {
      messages.send(sender, "command.course-not-found",
        Placeholder.unparsed("course", courseName));
      return 0;
    }
    messages.send(sender, "command.course-info-header",
      Placeholder.unparsed("course", course.name()));
    // Optional parts are shown as set or missing. fail_height goes through Double.toString, so a
    // height of -64 is shown as -64.0.
    messages.send(sender, "command.course-info-body",
      Placeholder.unparsed("world", course.world().name()),
      Placeholder.unparsed("status", course.isRunnable() ? "ready" : "incomplete"),
      Placeholder.unparsed("start", course.start().isPresent() ? "set" : "missing"),
      Placeholder.unparsed("finish", course.finish().isPresent() ? "set" : "missing"),
      Placeholder.unparsed("checkpoints", Integer.toString(course.checkpoints().size())),
      Placeholder.unparsed("fail_height", Double.toString(course.failHeight())),
      Placeholder.unparsed("leaderboard", course.leaderboard().isPresent() ? "set" : "missing"),
      Placeholder.unparsed("integrity", Boolean.toString(course.settings().integrityEnabled())));
    return Command.SINGLE_SUCCESS;
  }

  /**
   * Returns 1 as soon as the lookup is started, before its outcome is known; a failed lookup is
   * reported to the player only by message.
   */
  public int stats(CommandSender sender, String courseName) {
    if (!(sender instanceof Player player)) {
      messages.send(sender, "command.players-only");
      return 0;
    }
    Course course = courses.findByName(courseName).orElse(null);
    if (course == null) {
      messages.send(sender, "command.course-not-found",
        Placeholder.unparsed("course", courseName));
      return 0;
    }
    // The lookup may complete off the main thread; reply from a scheduled task.
    leaderboards.warmPlayer(course.id(), player.getUniqueId())
      .whenComplete((stats, failure) -> plugin.getServer().getScheduler().runTask(plugin,
        () -> sendStats(player, course, stats, failure)));
    return Command.SINGLE_SUCCESS;
  }

  /**
   * The player may have logged out between the request and this scheduled task, so nothing is sent
   * then. failure is checked before stats is touched, because an exceptionally completed future
   * hands whenComplete a null result.
   */
  private void sendStats(Player player, Course course, PlayerStats stats, Throwable failure) {
    if (!player.isOnline()) {
      return;
    }
    if (failure != null) {
      messages.send(player, "leaderboard.query-failed");
      return;
    }
    // Formatted with the time format read from the config at reply time; a player with no record
    // on the course sees a dash.
    String best = stats.best()
      .map(record -> timeFormatter.format(record.bestTimeMillis(),
        configManager.snapshot().pluginConfig().timeFormat()))
      .orElse("-");
    // An empty OptionalInt, meaning no rank, is shown as a dash; otherwise the rank is printed as
    // a plain integer, for example 3.
    String rank = stats.rank().isPresent() ? Integer.toString(stats.rank().getAsInt()) : "-";
    messages.send(player, "command.stats-header",
      Placeholder.unparsed("course", course.name()));
    messages.send(player, "command.stats-body",
      Placeholder.unparsed("best", best),
      Placeholder.unparsed("rank", rank));
  }
}
