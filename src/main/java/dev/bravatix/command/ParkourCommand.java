/*
 * Builds the Brigadier command tree for /parkour on Paper and routes each subcommand to a handler
 * (course editing, leaderboards, course queries, holograms) or to the run controller. create()
 * assembles the root literal from the private builder methods. Each branch gates itself with a
 * permission predicate, and most reuse existingCourseArgument so course names get tab completion.
 * Handler return values are passed straight back as Brigadier result codes, 1 for success and 0
 * for failure. create() only builds the tree; registering it is left to the caller.
 */
package dev.bravatix.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import dev.bravatix.BravaTixPlugin;
import dev.bravatix.course.CourseManager;
import dev.bravatix.presentation.MessageService;
import dev.bravatix.run.ParkourController;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class ParkourCommand {
  /**
   * Checked by isAdmin, which gates the create, delete, setstart, setfinish, checkpoint,
   * leaderboard and setting branches; hologram and reload check their own nodes instead.
   */
  private static final String ADMIN_PERMISSION = "bravatix.admin";
  /**
   * Checked by canUse, which gates list, info, stats, top, restart and leave; bare /parkour and
   * help have no requirement at all.
   */
  private static final String USE_PERMISSION = "bravatix.use";
  private final BravaTixPlugin plugin;
  private final MessageService messages;
  private final CourseCommandHandler courses;
  private final LeaderboardCommandHandler leaderboards;
  private final CourseSuggestions suggestions;
  private final ParkourController parkour;
  private final QolCommandHandler qol;
  private final HologramCommandHandler holograms;
  /**
   * Fails fast with a NullPointerException naming the first missing argument; courseManager is not
   * kept as a field and only feeds the suggestion provider.
   */
  public ParkourCommand(BravaTixPlugin plugin, MessageService messages,
                        CourseManager courseManager, CourseCommandHandler courseHandler,
                        LeaderboardCommandHandler leaderboardHandler,
                        ParkourController parkourController,
                        QolCommandHandler qolHandler,
                        HologramCommandHandler hologramHandler) {
    this.plugin = Objects.requireNonNull(plugin, "plugin");
    this.messages = Objects.requireNonNull(messages, "messages");
    this.courses = Objects.requireNonNull(courseHandler, "courseHandler");
    this.leaderboards = Objects.requireNonNull(leaderboardHandler, "leaderboardHandler");
    this.parkour = Objects.requireNonNull(parkourController, "parkourController");
    this.qol = Objects.requireNonNull(qolHandler, "qolHandler");
    this.holograms = Objects.requireNonNull(hologramHandler, "hologramHandler");
    this.suggestions = new CourseSuggestions(
      Objects.requireNonNull(courseManager, "courseManager"));
  }

  /**
   * The bare command and help both send the help list with no permission check. Any branch whose
   * requires predicate fails is hidden from that sender's completions and cannot be executed by
   * them.
   */
  public LiteralArgumentBuilder<CommandSourceStack> create() {
    return Commands.literal("parkour")
      .executes(context -> {
        messages.sendList(context.getSource().getSender(), "command.help");
        return Command.SINGLE_SUCCESS;
      })
      .then(Commands.literal("help").executes(context -> {
        messages.sendList(context.getSource().getSender(), "command.help");
        return Command.SINGLE_SUCCESS;
      }))
        .then(createCourseCommand())
        .then(deleteCourseCommand())
        .then(setStartCommand())
        .then(setFinishCommand())
        .then(checkpointCommand())
        .then(Commands.literal("list")
          .requires(this::canUse)
          .executes(context -> qol.list(context.getSource().getSender())))
        .then(Commands.literal("info")
          .requires(this::canUse)
          .then(existingCourseArgument()
            .executes(context -> qol.info(context.getSource().getSender(),
              StringArgumentType.getString(context, "course")))))
        .then(Commands.literal("stats")
          .requires(this::canUse)
          .then(existingCourseArgument()
            .executes(context -> qol.stats(context.getSource().getSender(),
              StringArgumentType.getString(context, "course")))))
        .then(topCommand())
      .then(leaderboardCommand())
      .then(settingCommand())
      .then(hologramCommand())
        .then(Commands.literal("restart")
          .requires(this::canUse)
          .executes(context -> executePlayer(context.getSource(), parkour::restart)))
	        .then(Commands.literal("leave")
	          .requires(this::canUse)
	          .executes(context -> executePlayer(context.getSource(),
	            player -> parkour.leave(player, true))))
        .then(Commands.literal("reload")
          .requires(source -> source.getSender().hasPermission("bravatix.reload"))
          .executes(context -> {
            // The same flag picks the message key and the result, so a failed reload returns 0 and
            // Brigadier counts the command as unsuccessful.
            boolean success = plugin.reloadBravaTix();
            messages.send(context.getSource().getSender(),
              success ? "command.reload-success" : "command.reload-failed");
            return success ? Command.SINGLE_SUCCESS : 0;
          }));
  }

  private LiteralArgumentBuilder<CommandSourceStack> createCourseCommand() {
    // Uses a plain string argument without suggestions because the course does not exist yet;
    // StringArgumentType.string() takes one word or a quoted phrase, so a name with spaces must be
    // quoted.
    return Commands.literal("create")
      .requires(this::isAdmin)
      .then(Commands.argument("course", StringArgumentType.string())
        .executes(context -> courses.create(context.getSource().getSender(),
          StringArgumentType.getString(context, "course"))));
  }

  private LiteralArgumentBuilder<CommandSourceStack> deleteCourseCommand() {
    return Commands.literal("delete")
      .requires(this::isAdmin)
      .then(existingCourseArgument()
        .executes(context -> courses.delete(context.getSource().getSender(),
          StringArgumentType.getString(context, "course"))));
  }

  private LiteralArgumentBuilder<CommandSourceStack> setStartCommand() {
    return Commands.literal("setstart")
      .requires(this::isAdmin)
      .then(existingCourseArgument()
        .executes(context -> courses.setStart(context.getSource().getSender(),
          StringArgumentType.getString(context, "course"))));
  }

  private LiteralArgumentBuilder<CommandSourceStack> setFinishCommand() {
    return Commands.literal("setfinish")
      .requires(this::isAdmin)
      .then(existingCourseArgument()
        .executes(context -> courses.setFinish(context.getSource().getSender(),
          StringArgumentType.getString(context, "course"))));
  }

  private LiteralArgumentBuilder<CommandSourceStack> checkpointCommand() {
    // The isAdmin gate on this parent covers both the add and remove children, which only differ
    // in the handler method they call.
    return Commands.literal("checkpoint")
      .requires(this::isAdmin)
      .then(Commands.literal("add")
        .then(existingCourseArgument()
          .executes(context -> courses.addCheckpoint(context.getSource().getSender(),
            StringArgumentType.getString(context, "course")))))
      .then(Commands.literal("remove")
        .then(existingCourseArgument()
          .executes(context -> courses.removeCheckpoint(context.getSource().getSender(),
            StringArgumentType.getString(context, "course")))));
  }

  private LiteralArgumentBuilder<CommandSourceStack> topCommand() {
    return Commands.literal("top")
      .requires(this::canUse)
      .then(existingCourseArgument()
        .executes(context -> leaderboards.show(context.getSource().getSender(),
          StringArgumentType.getString(context, "course"))));
  }

  private LiteralArgumentBuilder<CommandSourceStack> leaderboardCommand() {
    return Commands.literal("leaderboard")
      .requires(this::isAdmin)
      .then(Commands.literal("create")
        .then(existingCourseArgument()
          .executes(context -> courses.createLeaderboard(context.getSource().getSender(),
            StringArgumentType.getString(context, "course")))))
      .then(Commands.literal("remove")
        .then(existingCourseArgument()
          .executes(context -> courses.removeLeaderboard(context.getSource().getSender(),
            StringArgumentType.getString(context, "course")))));
  }

  private LiteralArgumentBuilder<CommandSourceStack> hologramCommand() {
    // Checks only the node bravatix.admin.hologram and not ADMIN_PERMISSION. refresh without a
    // course calls refreshAll, and refresh followed by a course name refreshes just that course.
    return Commands.literal("hologram")
      .requires(source -> source.getSender().hasPermission("bravatix.admin.hologram"))
      .then(Commands.literal("status")
        .executes(context -> holograms.status(context.getSource().getSender())))
      .then(Commands.literal("refresh")
        .executes(context -> holograms.refreshAll(context.getSource().getSender()))
        .then(existingCourseArgument()
          .executes(context -> holograms.refresh(context.getSource().getSender(),
            StringArgumentType.getString(context, "course")))))
      .then(Commands.literal("rebuild")
        .executes(context -> holograms.rebuild(context.getSource().getSender())));
  }

  private LiteralArgumentBuilder<CommandSourceStack> settingCommand() {
    // The shape is setting <course> <key> <value>, so the course argument sits above every key and
    // each executor reads it by the name course. The suggestions for fail-behavior and
    // teleport-behavior are only hints: word() accepts any single word, so checking the value is
    // left to the handler.
    return Commands.literal("setting")
      .requires(this::isAdmin)
      .then(existingCourseArgument()
        .then(Commands.literal("fail-height")
          .then(Commands.argument("value", DoubleArgumentType.doubleArg())
            .executes(context -> courses.setFailHeight(context.getSource().getSender(),
              StringArgumentType.getString(context, "course"),
              DoubleArgumentType.getDouble(context, "value")))))
        .then(booleanSetting("fall-recovery", courses::setFallRecovery))
        .then(booleanSetting("reset-timer-on-fail", courses::setResetTimer))
        .then(Commands.literal("fail-behavior")
          .then(Commands.argument("value", StringArgumentType.word())
            .suggests(CourseSuggestions.values(List.of(
              "latest-checkpoint", "course-start", "end-attempt", "none")))
            .executes(context -> courses.setFailBehavior(context.getSource().getSender(),
              StringArgumentType.getString(context, "course"),
              StringArgumentType.getString(context, "value")))))
        .then(Commands.literal("teleport-behavior")
          .then(Commands.argument("value", StringArgumentType.word())
            .suggests(CourseSuggestions.values(List.of(
              "reset-velocity", "preserve-velocity")))
            .executes(context -> courses.setTeleportBehavior(context.getSource().getSender(),
              StringArgumentType.getString(context, "course"),
              StringArgumentType.getString(context, "value")))))
        .then(booleanSetting("checkpoint-particles", courses::setCheckpointParticles))
        .then(booleanSetting("checkpoint-sounds", courses::setCheckpointSounds))
        .then(booleanSetting("integrity", courses::setIntegrity)));
  }

  /**
   * Builds a "<name> <true|false>" leaf that reads the course argument from its context. It
   * therefore only works when nested under existingCourseArgument, as every call in settingCommand
   * does.
   */
  private LiteralArgumentBuilder<CommandSourceStack> booleanSetting(String name,
                                                                    BooleanSettingExecutor executor) {
    return Commands.literal(name)
      .then(Commands.argument("value", BoolArgumentType.bool())
        .executes(context -> executor.execute(context.getSource().getSender(),
          StringArgumentType.getString(context, "course"),
          BoolArgumentType.getBool(context, "value"))));
  }

  /**
   * Returns a fresh builder on each call so every branch attaches its own executes. The shared
   * name course lets each executor fetch the value with the same key. Suggestions do not restrict
   * input, so unknown names still reach the handlers, which must report not-found themselves.
   */
  private RequiredArgumentBuilder<CommandSourceStack, String> existingCourseArgument() {
    return Commands.argument("course", StringArgumentType.string())
      .suggests(suggestions.courseNames());
  }

  /**
   * Console and command-block senders get the players-only message and result 0. For players, the
   * action's Boolean is mapped to 1 for true and 0 for false.
   */
  private int executePlayer(CommandSourceStack source, Function<Player, Boolean> action) {
    if (!(source.getSender() instanceof Player player)) {
      messages.send(source.getSender(), "command.players-only");
      return 0;
    }
    return action.apply(player) ? Command.SINGLE_SUCCESS : 0;
  }

  private boolean canUse(CommandSourceStack source) {
    return source.getSender().hasPermission(USE_PERMISSION);
  }

  private boolean isAdmin(CommandSourceStack source) {
    return source.getSender().hasPermission(ADMIN_PERMISSION);
  }

  /**
   * Lets handler method references such as courses::setFallRecovery be passed to booleanSetting
   * with a primitive boolean and an int result.
   */
  @FunctionalInterface
  private interface BooleanSettingExecutor {
    int execute(CommandSender sender, String courseName, boolean enabled);
  }
}
