/*
 * Answers a leaderboard command by finding the course by name, asking the leaderboard service for
 * its top entries, and sending a header followed by one line per entry. The query is asynchronous:
 * the method returns Command.SINGLE_SUCCESS once the request is made, and the messages follow when
 * the result arrives. A failed query is logged as a warning, and the sender gets a query-failed
 * message instead of the list.
 */
package dev.bravatix.command;

import com.mojang.brigadier.Command;

import dev.bravatix.config.ConfigManager;
import dev.bravatix.course.Course;
import dev.bravatix.course.CourseManager;
import dev.bravatix.presentation.MessageService;
import dev.bravatix.presentation.TimeFormatter;
import dev.bravatix.record.LeaderboardEntry;
import dev.bravatix.record.LeaderboardService;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.command.CommandSender;

/** Shows a course's leaderboard to the command sender. */
public final class LeaderboardCommandHandler {

  private final BooleanSupplier ready;
  private final CourseManager courses;
  private final LeaderboardService leaderboards;
  private final ConfigManager configManager;
  private final MessageService messages;
  private final TimeFormatter timeFormatter;
  private final Logger logger;

  public LeaderboardCommandHandler(
      BooleanSupplier ready,
      CourseManager courses,
      LeaderboardService leaderboards,
      ConfigManager configManager,
      MessageService messages,
      TimeFormatter timeFormatter,
      Logger logger) {
    this.ready = Objects.requireNonNull(ready, "ready");
    this.courses = Objects.requireNonNull(courses, "courses");
    this.leaderboards = Objects.requireNonNull(leaderboards, "leaderboards");
    this.configManager = Objects.requireNonNull(configManager, "configManager");
    this.messages = Objects.requireNonNull(messages, "messages");
    this.timeFormatter = Objects.requireNonNull(timeFormatter, "timeFormatter");
    this.logger = Objects.requireNonNull(logger, "logger");
  }

  public int show(CommandSender sender, String courseName) {
    // A null sender or name fails at once with NullPointerException instead of sending a message.
    Objects.requireNonNull(sender, "sender");
    Objects.requireNonNull(courseName, "courseName");
    if (!ready.getAsBoolean()) {
      messages.send(sender, "plugin.not-ready");
      return 0;
    }
    Optional<Course> found = courses.findByName(courseName);
    if (found.isEmpty()) {
      // The name is shown exactly as typed, with no trimming or blank substitution.
      messages.send(sender, "command.course-not-found", Placeholder.unparsed("course", courseName));
      return 0;
    }
    Course course = found.orElseThrow();
    // Entries are requested by course id, so the query does not depend on the typed name.
    leaderboards
        .top(course.id())
        .whenComplete(
            (entries, failure) -> {
              if (failure != null) {
                logger.log(Level.WARNING, "Could not load parkour leaderboard", failure);
                messages.send(sender, "leaderboard.query-failed");
                return;
              }
              sendEntries(sender, course, entries);
            });
    return Command.SINGLE_SUCCESS;
  }

  /**
   * The header is always sent. An empty list then adds a single empty-board line instead of
   * entries.
   */
  private void sendEntries(
      CommandSender sender, Course course, List<LeaderboardEntry> entries) {
    messages.send(sender, "leaderboard.header", Placeholder.unparsed("course", course.name()));
    if (entries.isEmpty()) {
      messages.send(sender, "leaderboard.empty");
      return;
    }
    // The format is read from the config snapshot when results arrive, not stored in this handler,
    // so it follows whatever snapshot is current at that moment.
    String format = configManager.snapshot().pluginConfig().timeFormat();
    // Entries are sent in the order the service returns them, each with the rank it carries, not
    // its list position.
    for (LeaderboardEntry entry : entries) {
      messages.send(
          sender,
          "leaderboard.entry",
          Placeholder.unparsed("rank", Integer.toString(entry.rank())),
          Placeholder.unparsed("player", entry.record().playerName()),
          Placeholder.unparsed("time", timeFormatter.format(entry.record().bestTimeMillis(), format)));
    }
  }
}
