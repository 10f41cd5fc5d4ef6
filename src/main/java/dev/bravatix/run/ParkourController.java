/*
 * Turns trigger hits, movement, game-mode, flight, teleport, quit, death and course-change
 * notifications into changes on the per-player run state held by PlayerRunManager. It then brings
 * placeholders, the HUD, integrity tracking, cues and chat messages in line with that state.
 * handleTrigger dispatches to start, checkpoint or finish, while handleMovement checks the world,
 * then integrity, then the fail height, in that order. Most paths that end a run pair the run's
 * removal with placeholders.ended, integrity.clear and hud.clear, so those services do not keep a
 * player the run manager has dropped. Finishes are saved through LeaderboardService, and the
 * player hears the record outcome once that save completes.
 */
package dev.bravatix.run;

import dev.bravatix.api.event.ParkourCheckpointEvent;
import dev.bravatix.api.event.ParkourFailEvent;
import dev.bravatix.api.event.ParkourFinishEvent;
import dev.bravatix.api.event.ParkourIntegrityEvent;
import dev.bravatix.api.event.ParkourRecordEvent;
import dev.bravatix.api.event.ParkourStartEvent;
import dev.bravatix.api.model.CourseView;
import dev.bravatix.config.ConfigManager;
import dev.bravatix.course.Course;
import dev.bravatix.course.CourseChangeListener;
import dev.bravatix.course.CourseManager;
import dev.bravatix.course.FailBehavior;
import dev.bravatix.course.TriggerPoint;
import dev.bravatix.course.TriggerReference;
import dev.bravatix.integrity.IntegrityManager;
import dev.bravatix.integrity.IntegrityReason;
import dev.bravatix.placeholder.PlaceholderService;
import dev.bravatix.presentation.MessageService;
import dev.bravatix.presentation.TimeFormatter;
import dev.bravatix.record.LeaderboardService;
import dev.bravatix.record.RecordCompletion;
import dev.bravatix.record.RecordUpdateResult;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Coordinates validated movement events into timer, placeholder and record transitions.
 */
public final class ParkourController implements CourseChangeListener, AutoCloseable {

    /**
     * A second START trigger on the same course within this many milliseconds of the run's start
     * is ignored, so repeated triggers do not keep resetting the timer; for example, a trigger 300
     * ms after starting is dropped, while one 600 ms after starts a new run.
     */
    private static final long START_DEBOUNCE_MILLIS = 500L;

    /**
     * Consulted by handleTrigger and by the player-invoked restart and leave; the movement,
     * game-mode, flight, teleport, quit, death and course-change handlers do not check it.
     */
    private final BooleanSupplier ready;
    private final CourseManager courses;
    private final PlayerRunManager runs;
    private final LeaderboardService leaderboards;
    private final PlaceholderService placeholders;
    private final ConfigManager configManager;
    private final MessageService messages;
    private final TimeFormatter timeFormatter;
    private final TeleportService teleports;
    private final CheckpointEffectService checkpointEffects;
    private final HudManager hud;
    private final RunCueService cues;
    private final IntegrityManager integrity;
    private final Logger logger;

    /**
     * Every dependency is required non-null and fails fast with a NullPointerException naming the
     * missing parameter.
     */
    public ParkourController(
            final BooleanSupplier ready,
            final CourseManager courses,
            final PlayerRunManager runs,
            final LeaderboardService leaderboards,
            final PlaceholderService placeholders,
            final ConfigManager configManager,
            final MessageService messages,
            final TimeFormatter timeFormatter,
            final TeleportService teleports,
            final CheckpointEffectService checkpointEffects,
            final HudManager hud,
            final RunCueService cues,
            final IntegrityManager integrity,
            final Logger logger
    ) {
        this.ready = Objects.requireNonNull(ready, "ready");
        this.courses = Objects.requireNonNull(courses, "courses");
        this.runs = Objects.requireNonNull(runs, "runs");
        this.leaderboards = Objects.requireNonNull(leaderboards, "leaderboards");
        this.placeholders = Objects.requireNonNull(placeholders, "placeholders");
        this.configManager = Objects.requireNonNull(configManager, "configManager");
        this.messages = Objects.requireNonNull(messages, "messages");
        this.timeFormatter = Objects.requireNonNull(timeFormatter, "timeFormatter");
        this.teleports = Objects.requireNonNull(teleports, "teleports");
        this.checkpointEffects = Objects.requireNonNull(checkpointEffects, "checkpointEffects");
        this.hud = Objects.requireNonNull(hud, "hud");
        this.cues = Objects.requireNonNull(cues, "cues");
        this.integrity = Objects.requireNonNull(integrity, "integrity");
        this.logger = Objects.requireNonNull(logger, "logger");
    }

    /**
     * Reacts to a trigger block by looking up its course and dispatching on the trigger type.
     */
    public void handleTrigger(final Player player, final TriggerReference trigger) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(trigger, "trigger");
        // Triggers from a not-ready plugin or a player without bravatix.use are dropped silently,
        // unlike restart and leave, which tell the player through ensureReady.
        if (!ready.getAsBoolean() || !player.hasPermission("bravatix.use")) {
            return;
        }

        // A trigger whose course id no longer resolves does nothing.
        final Optional<Course> found = courses.findById(trigger.courseId());
        if (found.isEmpty()) {
            return;
        }
        final Course course = found.orElseThrow();
        // Any trigger type other than these three falls into the empty default arm and has no
        // effect.
        switch (trigger.type()) {
            case START -> start(player, course);
            case CHECKPOINT -> checkpoint(player, course, trigger.checkpointOrder());
            case FINISH -> finish(player, course);
            default -> {
            }
        }
    }

    /**
     * Resets the player's existing run in place and teleports them to the course start; returns
     * true only when a run existed and the teleport succeeded.
     */
    public boolean restart(final Player player) {
        Objects.requireNonNull(player, "player");
        if (!ensureReady(player)) {
            return false;
        }
        final Optional<ActiveRun> restarted = runs.restart(player.getUniqueId());
        if (restarted.isEmpty()) {
            messages.send(player, "run.not-active");
            return false;
        }
        final ActiveRun run = restarted.orElseThrow();
        // Relies on every active run's course having a start point; PlayerRunManager.start only
        // accepts runnable courses.
        final TriggerPoint start = run.course().start().orElseThrow();
        // The timer was already reset by runs.restart, so on a failed teleport the whole run is
        // removed rather than left running with a fresh time at the wrong place.
        if (!teleports.teleport(player, run.course(), start.returnPosition())) {
            runs.leave(player.getUniqueId());
            placeholders.ended(player.getUniqueId());
            integrity.clear(player.getUniqueId());
            hud.clear(player);
            messages.send(player, "run.teleport-failed");
            return false;
        }
        // started rather than progressed, because the timer has just been restarted.
        placeholders.started(run);
        hud.showNow(player, run);
        messages.send(player, "run.restarted", Placeholder.unparsed("course", run.course().name()));
        return true;
    }

    /**
     * Ends the player's run on request; with sendMessage false it cleans up silently, and the
     * return value tells the caller whether a run existed.
     */
    public boolean leave(final Player player, final boolean sendMessage) {
        Objects.requireNonNull(player, "player");
        if (!ensureReady(player)) {
            return false;
        }
        final Optional<ActiveRun> removed = runs.leave(player.getUniqueId());
        if (removed.isEmpty()) {
            if (sendMessage) {
                messages.send(player, "run.not-active");
            }
            return false;
        }
        placeholders.ended(player.getUniqueId());
        integrity.clear(player.getUniqueId());
        hud.clear(player);
        if (sendMessage) {
            messages.send(player, "run.left", Placeholder.unparsed("course", removed.orElseThrow().course().name()));
        }
        return true;
    }

    /**
     * A world mismatch cancels the run before any integrity check, and an integrity violation ends
     * the run before the fall check, so a run ended for integrity never also triggers fall
     * recovery.
     */
    public void handleMovement(final Player player, final Location from, final Location destination) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(from, "from");
        Objects.requireNonNull(destination, "destination");

        final Optional<ActiveRun> active = runs.find(player.getUniqueId());
        if (active.isEmpty()) {
            return;
        }
        final ActiveRun run = active.orElseThrow();
        if (!player.getWorld().getUID().equals(run.course().world().uuid())) {
            cancelForWorldChange(player);
            return;
        }

        final Optional<IntegrityReason> violation = integrity.movement(player, run, from, destination);
        if (violation.isPresent()) {
            endForIntegrity(player, run, violation.orElseThrow());
            return;
        }

        // Strictly below: with a fail height of 60, y 59.9 fails and y 60.0 does not.
        if (destination.getY() < run.course().failHeight()) {
            fail(player, run);
        }
    }

    /**
     * Only a reason returned by the integrity manager ends the run; with no active run nothing is
     * checked.
     */
    public void handleGameModeChange(final Player player, final GameMode gameMode) {
        final Optional<ActiveRun> active = runs.find(player.getUniqueId());
        active.ifPresent(run -> integrity.gameMode(run, gameMode)
                .ifPresent(reason -> endForIntegrity(player, run, reason)));
    }

    /**
     * Same pattern as the game-mode handler, with the flying state passed to the integrity check.
     */
    public void handleFlightToggle(final Player player, final boolean flying) {
        final Optional<ActiveRun> active = runs.find(player.getUniqueId());
        active.ifPresent(run -> integrity.flight(run, flying)
                .ifPresent(reason -> endForIntegrity(player, run, reason)));
    }

    /**
     * Lets the integrity manager decide whether a teleport not made by this controller breaks the
     * run.
     */
    public void handleExternalTeleport(final Player player) {
        final Optional<ActiveRun> active = runs.find(player.getUniqueId());
        active.ifPresent(run -> integrity.externalTeleport(run)
                .ifPresent(reason -> endForIntegrity(player, run, reason)));
    }

    /** Cancels without restarting or teleporting players in other worlds. */
    public void cancelForWorldChange(final Player player) {
        // The Optional from leave tells whether anything needs cleaning up, so a player without a
        // run gets no message.
        if (runs.leave(player.getUniqueId()).isPresent()) {
            placeholders.ended(player.getUniqueId());
            integrity.clear(player.getUniqueId());
            hud.clear(player);
            messages.send(player, "run.world-changed");
        }
    }

    /**
     * Same cleanup as on death but without a message, since the player is leaving.
     */
    public void handleQuit(final Player player) {
        final UUID playerId = Objects.requireNonNull(player, "player").getUniqueId();
        if (runs.leave(playerId).isPresent()) {
            placeholders.ended(playerId);
            integrity.clear(playerId);
            hud.clear(player);
        }
    }

    public void handleDeath(final Player player) {
        final UUID playerId = Objects.requireNonNull(player, "player").getUniqueId();
        if (runs.leave(playerId).isPresent()) {
            placeholders.ended(playerId);
            integrity.clear(playerId);
            hud.clear(player);
            messages.send(player, "run.ended-on-death");
        }
    }

    /** Removes the runs on a changed course and informs their online players. */
    @Override
    public void courseChanged(final UUID courseId) {
        // Placeholder data for the course is dropped as a whole rather than per player; integrity
        // state is cleared for every removed run, while HUD cleanup and the message go only to
        // players still online.
        final List<ActiveRun> removed = runs.leaveCourse(courseId);
        placeholders.removeCourse(courseId);
        for (ActiveRun run : removed) {
            final Player player = Bukkit.getPlayer(run.playerId());
            integrity.clear(run.playerId());
            if (player != null && player.isOnline()) {
                hud.clear(player);
                messages.send(player, "run.course-changed");
            }
        }
    }

    /**
     * Drains all runs and clears their placeholder and integrity state; the HUD is cleared for any
     * player Bukkit still returns, and no messages are sent.
     */
    @Override
    public void close() {
        for (ActiveRun run : runs.clear()) {
            placeholders.ended(run.playerId());
            integrity.clear(run.playerId());
            final Player player = Bukkit.getPlayer(run.playerId());
            if (player != null) {
                hud.clear(player);
            }
        }
    }

    /**
     * Used by player-invoked commands, which, unlike trigger handling, tell the player why nothing
     * happened.
     */
    private boolean ensureReady(final Player player) {
        if (ready.getAsBoolean()) {
            return true;
        }
        messages.send(player, "plugin.not-ready");
        return false;
    }

    /**
     * Checks in order: course runnable, start debounce, integrity start check, then a cancellable
     * ParkourStartEvent; only after all pass does runs.start create the run, replacing any run the
     * player already has.
     */
    private void start(final Player player, final Course course) {
        if (!course.isRunnable()) {
            messages.send(player, "run.course-incomplete", Placeholder.unparsed("course", course.name()));
            return;
        }
        final Optional<ActiveRun> existing = runs.find(player.getUniqueId());
        // The debounce applies only to the same course; a START trigger of another course always
        // proceeds.
        if (existing.isPresent()
                && existing.orElseThrow().course().id().equals(course.id())
                && runs.elapsedMillis(existing.orElseThrow()) < START_DEBOUNCE_MILLIS) {
            return;
        }

        final Optional<IntegrityReason> startViolation = integrity.start(player, course);
        if (startViolation.isPresent()) {
            messages.send(player, "run.integrity-start-blocked",
                    Placeholder.unparsed("reason", startViolation.orElseThrow().key()));
            return;
        }

        final ParkourStartEvent event = new ParkourStartEvent(player, CourseView.from(course));
        Bukkit.getPluginManager().callEvent(event);
        // A cancelled start leaves any existing run untouched.
        if (event.isCancelled()) {
            return;
        }

        // runs.start stores a new ActiveRun with a fresh timer, overwriting a previous run on the
        // same or another course.
        final ActiveRun run = runs.start(player.getUniqueId(), course);
        placeholders.started(run);
        hud.showNow(player, run);
        cues.play(player, RunCueService.Cue.START, Placeholder.unparsed("course", course.name()));
        messages.send(player, "run.started",
                Placeholder.unparsed("course", course.name()),
                Placeholder.unparsed("checkpoints", Integer.toString(course.checkpoints().size())));
    }

    /**
     * The cancellable checkpoint event fires only when the trigger is the expected next checkpoint
     * of the player's run on this course; cancelling it stops before progress is recorded, and
     * every other case goes straight to runs.checkpoint for classification.
     */
    private void checkpoint(final Player player, final Course course, final int checkpointOrder) {
        final Optional<ActiveRun> active = runs.find(player.getUniqueId());
        if (active.isPresent()
                && active.orElseThrow().course().id().equals(course.id())
                && active.orElseThrow().nextCheckpointOrder() == checkpointOrder) {
            final ParkourCheckpointEvent event = new ParkourCheckpointEvent(player, CourseView.from(course),
                    checkpointOrder, course.checkpoints().size());
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                return;
            }
        }

        // runs.checkpoint itself returns NO_ACTIVE_RUN or WRONG_COURSE; other values come from the
        // run's own checkpoint logic.
        final CheckpointProgress progress = runs.checkpoint(player.getUniqueId(), course.id(), checkpointOrder);
        if (progress == CheckpointProgress.REACHED) {
            // REACHED implies the run exists, so orElseThrow cannot fail here.
            final ActiveRun run = runs.find(player.getUniqueId()).orElseThrow();
            checkpointEffects.play(player, run);
            placeholders.progressed(run);
            hud.showNow(player, run);
            messages.send(player, "run.checkpoint",
                    Placeholder.unparsed("checkpoint", Integer.toString(checkpointOrder)),
                    Placeholder.unparsed("total", Integer.toString(course.checkpoints().size())));
        } else if (progress == CheckpointProgress.OUT_OF_ORDER) {
            // Only out-of-order checkpoints get a hint; other results send nothing.
            final ActiveRun run = runs.find(player.getUniqueId()).orElseThrow();
            // The hint names the order the run expects next; touching checkpoint 3 while 2 is
            // expected sends 2.
            messages.send(player, "run.checkpoint-out-of-order",
                    Placeholder.unparsed("checkpoint", Integer.toString(run.nextCheckpointOrder())));
        }
    }

    /**
     * Only a FINISHED result removes the run, done inside runs.finish; CHECKPOINTS_MISSING reports
     * what is left, and NO_ACTIVE_RUN or WRONG_COURSE do nothing.
     */
    private void finish(final Player player, final Course course) {
        final FinishAttempt result = runs.finish(player.getUniqueId(), course.id());
        if (result.status() == FinishStatus.CHECKPOINTS_MISSING) {
            final ActiveRun run = runs.find(player.getUniqueId()).orElseThrow();
            // For a course with 5 checkpoints and 3 completed, the message reports 2 remaining.
            final int remaining = course.checkpoints().size() - run.completedCheckpoints();
            messages.send(player, "run.finish-missing-checkpoints",
                    Placeholder.unparsed("remaining", Integer.toString(remaining)));
            return;
        }
        if (result.status() != FinishStatus.FINISHED) {
            return;
        }

        // The run is already gone from the run manager, so only the side services are cleaned up
        // here; the finish event, cue and message go out before the record is saved.
        placeholders.ended(player.getUniqueId());
        integrity.clear(player.getUniqueId());
        hud.clear(player);
        final String formatted = formatTime(result.elapsedMillis());
        Bukkit.getPluginManager().callEvent(
                new ParkourFinishEvent(player, CourseView.from(course), result.elapsedMillis()));
        cues.play(player, RunCueService.Cue.FINISH,
                Placeholder.unparsed("course", course.name()),
                Placeholder.unparsed("time", formatted));
        messages.send(player, "run.finished",
                Placeholder.unparsed("course", course.name()),
                Placeholder.unparsed("time", formatted));

        // The save completes later, so the callback checks that the player is still online before
        // firing the record event or sending messages; a failure is logged with its cause and the
        // player, if online, is told the save failed.
        leaderboards.recordFinish(course.id(), player.getUniqueId(), player.getName(), result.elapsedMillis())
                .whenComplete((completion, failure) -> {
            if (failure != null) {
                logger.log(Level.WARNING, "Could not save finish for " + player.getName() + " on " + course.name(), failure);
                if (player.isOnline()) {
                    messages.send(player, "record.save-failed");
                }
                return;
            }
            if (player.isOnline()) {
                // The record event fires only when the stored best time improved.
                if (completion.update().improved()) {
                    Bukkit.getPluginManager().callEvent(new ParkourRecordEvent(
                            player, CourseView.from(course),
                            completion.update().storedRecord().bestTimeMillis(),
                            completion.update().previousBestMillis(),
                            completion.rank()));
                }
                sendRecordResult(player, completion, result.elapsedMillis());
            }
        });
    }

    /**
     * Picks one of four messages: unchanged, first record (no previous best), course record (rank
     * 1), or improved; a missing rank is shown as "-".
     */
    private void sendRecordResult(final Player player, final RecordCompletion completion, final long elapsedMillis) {
        final RecordUpdateResult update = completion.update();
        final String rank = formatRank(completion.rank());
        final String best = formatTime(update.storedRecord().bestTimeMillis());
        if (!update.improved()) {
            messages.send(player, "record.unchanged",
                    Placeholder.unparsed("best", best),
                    Placeholder.unparsed("difference", formatTime(elapsedMillis - update.storedRecord().bestTimeMillis())),
                    Placeholder.unparsed("rank", rank));
            return;
        }

        final OptionalLong previous = update.previousBestMillis();
        // An improvement with no previous best is the player's first time on this course.
        if (previous.isEmpty()) {
            messages.send(player, "record.first", Placeholder.unparsed("time", best), Placeholder.unparsed("rank", rank));
            return;
        }

        final String previousTime = formatTime(previous.orElseThrow());
        // Previous best minus this run: 50,000 ms before and 48,500 ms now gives 1,500 ms.
        final String difference = formatTime(previous.orElseThrow() - elapsedMillis);
        // At rank 1 the course-record message is sent, which carries no rank placeholder.
        if (completion.rank().isPresent() && completion.rank().getAsInt() == 1) {
            messages.send(player, "record.course-record", Placeholder.unparsed("time", best),
                    Placeholder.unparsed("previous", previousTime),
                    Placeholder.unparsed("difference", difference));
            return;
        }
        messages.send(player, "record.improved", Placeholder.unparsed("time", best),
                Placeholder.unparsed("previous", previousTime),
                Placeholder.unparsed("difference", difference),
                Placeholder.unparsed("rank", rank));
    }

    /**
     * Fall handling: nothing happens when recovery is disabled or the behavior is NONE;
     * END_ATTEMPT ends the run; otherwise the player is teleported back. A timer reset on fail
     * takes precedence over the behavior and restarts at the course start; COURSE_START resets
     * progress but keeps the timer; any other behavior returns the player to the run's recovery
     * point.
     */
    private void fail(final Player player, final ActiveRun run) {
        final Course course = run.course();
        final FailBehavior behavior = course.settings().failBehavior();
        if (!course.settings().fallRecoveryEnabled() || behavior == FailBehavior.NONE) {
            return;
        }

        if (behavior == FailBehavior.END_ATTEMPT) {
            runs.leave(player.getUniqueId());
            placeholders.ended(player.getUniqueId());
            integrity.clear(player.getUniqueId());
            hud.clear(player);
            Bukkit.getPluginManager().callEvent(new ParkourFailEvent(
                    player, CourseView.from(course), false, false));
            cues.play(player, RunCueService.Cue.FAIL, Placeholder.unparsed("course", course.name()));
            messages.send(player, "run.fail-ended", Placeholder.unparsed("course", course.name()));
            return;
        }

        final TriggerPoint target;
        final boolean timerReset;
        if (course.settings().resetTimerOnFail()) {
            // handleMovement found this run just before calling fail, so the orElseThrow calls
            // here cannot fail.
            final ActiveRun restarted = runs.restart(player.getUniqueId()).orElseThrow();
            placeholders.started(restarted);
            target = restarted.course().start().orElseThrow();
            timerReset = true;
        } else if (behavior == FailBehavior.COURSE_START) {
            final ActiveRun reset = runs.resetProgress(player.getUniqueId()).orElseThrow();
            target = reset.course().start().orElseThrow();
            timerReset = false;
        } else {
            target = run.recoveryPoint();
            timerReset = false;
        }
        // As in restart, a failed teleport removes the run instead of leaving it in place.
        if (!teleports.teleport(player, course, target.returnPosition())) {
            runs.leave(player.getUniqueId());
            placeholders.ended(player.getUniqueId());
            integrity.clear(player.getUniqueId());
            hud.clear(player);
            messages.send(player, "run.teleport-failed");
            return;
        }
        // Re-fetches the run so placeholders and HUD reflect its progress after a restart or
        // reset.
        final ActiveRun current = runs.find(player.getUniqueId()).orElseThrow();
        placeholders.progressed(current);
        hud.showNow(player, current);
        // The boolean arguments are true and timerReset here, but false and false on the
        // END_ATTEMPT path.
        Bukkit.getPluginManager().callEvent(new ParkourFailEvent(
                player, CourseView.from(course), true, timerReset));
        cues.play(player, RunCueService.Cue.FAIL, Placeholder.unparsed("course", course.name()));
        messages.send(player, "run.fail-recovered",
                Placeholder.unparsed("timer", timerReset ? "reset" : "continued"));
    }

    /**
     * Guarded by leave, so a second violation for a run that has already ended does not repeat the
     * event, staff notice or message; course details come from the passed run because it is no
     * longer stored.
     */
    private void endForIntegrity(final Player player, final ActiveRun run, final IntegrityReason reason) {
        if (runs.leave(player.getUniqueId()).isEmpty()) {
            return;
        }
        placeholders.ended(player.getUniqueId());
        integrity.clear(player.getUniqueId());
        hud.clear(player);
        Bukkit.getPluginManager().callEvent(new ParkourIntegrityEvent(
                player, CourseView.from(run.course()), reason.key()));
        integrity.notifyStaff(player, run.course(), reason);
        messages.send(player, "run.integrity-ended", Placeholder.unparsed("reason", reason.key()));
    }

    /**
     * Reads the time format from the current config snapshot on every call, so a reload applies to
     * the next message.
     */
    private String formatTime(final long milliseconds) {
        return timeFormatter.format(milliseconds, configManager.snapshot().pluginConfig().timeFormat());
    }

    /**
     * Shows "-" when the player has no rank.
     */
    private static String formatRank(final OptionalInt rank) {
        return rank.isPresent() ? Integer.toString(rank.getAsInt()) : "-";
    }
}
