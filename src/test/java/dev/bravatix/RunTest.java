/*
 * Covers the main run lifecycle: starting on the plate and being refused, checkpoint feedback,
 * finish and record messages, falling back to a checkpoint, restarting and leaving, and the action
 * bar HUD. Tests run the Demo course with chosen waits so that each player's times compare in a
 * known order. The time helper pulls the mm:ss.SSS value from a message, and the TIME pattern
 * checks its shape.
 */
package dev.bravatix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RunTest {
  /**
   * Two-digit minutes and seconds and three-digit milliseconds, for example 00:01.234.
   */
  private static final String TIME = "\\d{2}:\\d{2}\\.\\d{3}";

  @TempDir
  Path dir;

  @Test
  void startPlateStartsRunUnlessRefused() throws IOException {
    // The config is written before the server starts, so the plugin loads it instead of its
    // default.
    Path config = dir.resolve("plugins/BravaTix/config.yml");
    Files.createDirectories(config.getParent());
    try (InputStream in = RunTest.class.getResourceAsStream("/config.yml")) {
      String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      // Copies the bundled default config and turns on only the title block; the match needs that
      // exact text and indentation, and without it the title expectation below fails.
      Files.writeString(config, text.replaceFirst("title:\n      enabled: false", "title:\n      enabled: true"));
    }
    try (TestServer server = TestServer.start(dir)) {
      server.buildCourse("Demo").startRun("bob");
      server.expect("[event] ParkourStartEvent");
      server.expect("[sound bob] minecraft:block.note_block.pling");
      server.expect("[particle bob] minecraft:end_rod x12");
      server.expect("[title bob] Go! | Demo");
      server.expect("[chat bob] [BravaTix] You started Demo, which has 1 checkpoints.");

      // Carol in creative mode and dave in flight must both be refused at the start plate.
      server.run("join carol", "gamemode carol creative", "join dave", "fly dave on");
      server.stepOnStart("carol");
      server.stepOnStart("dave");
      server.expect("[chat carol] [BravaTix] You cannot start a run because of creative-mode.");
      server.expect("[chat dave] [BravaTix] You cannot start a run because of flight.");
      // Neither refusal fires a start event.
      server.expectNone("[event] ParkourStartEvent");

      // Half gets only a start plate at 5.5 64 0.5 and no finish, so it cannot be run yet.
      server.run("setblock 5 64 0 stone_pressure_plate", "move alice 5.5 64 0.5", "as alice pk create Half");
      server.expect("Course Half was created");
      server.run("as alice pk setstart Half");
      server.expect("start of Half");
      server.run("move bob 4.5 64 -1.5", "move bob 5.5 64 0.5");
      server.expect("[chat bob] [BravaTix] Course Half is not finished being set up yet.");
      server.expectNone("[event] ParkourStartEvent");
    }
  }

  @Test
  void checkpointPlateMarksProgress() {
    try (TestServer server = TestServer.start(dir)) {
      server.buildCourse("Demo").startRun("bob").walkToCheckpoint("bob");
      server.expect("[event] ParkourCheckpointEvent");
      server.expect("[particle bob] minecraft:happy_villager x8");
      server.expect("[sound bob] minecraft:entity.experience_orb.pickup");
      server.expect("[chat bob] [BravaTix] You reached checkpoint 1 of 1.");
    }
  }

  @Test
  void finishSavesFirstAndImprovedRecords() {
    try (TestServer server = TestServer.start(dir)) {
      // The 300 ms wait makes bob's first time slower than his rerun at the end of the test.
      server.buildCourse("Demo").startRun("bob").run("wait 300").walkToFinish("bob");
      server.expect("[event] ParkourFinishEvent");
      server.expect("[sound bob] minecraft:ui.toast.challenge_complete");
      server.expect("[particle bob] minecraft:totem_of_undying x30");
      String bob = time(server.expect("[title bob] Finished! | Demo in "));
      server.expect("[chat bob] [BravaTix] You finished Demo in " + bob + "!");
      server.expect("[event] ParkourRecordEvent");
      server.expect("[chat bob] [BravaTix] Your first time is " + bob + ", which ranks you #1.");

      // Carol waits 800 ms, so her first time ranks behind bob's.
      server.startRun("carol").run("wait 800").walkToFinish("carol");
      String carol = time(server.expect("[chat carol] [BravaTix] You finished Demo in "));
      server.expect("[chat carol] [BravaTix] Your first time is " + carol + ", which ranks you #2.");
      // Carol's second run waits 550 ms, which beats her own time but still ranks her #2 behind
      // bob's 300 ms run.
      server.stepOnStart("carol");
      server.run("wait 550").walkToFinish("carol");
      String faster = time(server.expect("[chat carol] [BravaTix] You finished Demo in "));
      server.expect("[event] ParkourRecordEvent");
      String line = server.expect("[chat carol] [BravaTix] New personal best of " + faster + ", ");
      assertTrue(line.endsWith(" faster than your previous " + carol + ", ranking you #2."), line);

      // Bob reruns with no wait, beating his first time and every other, so the message calls it a
      // course record.
      server.stepOnStart("bob");
      server.walkToFinish("bob");
      String record = time(server.expect("[chat bob] [BravaTix] You finished Demo in "));
      server.expect("[event] ParkourRecordEvent");
      line = server.expect("[chat bob] [BravaTix] New course record of " + record + ", ");
      assertTrue(line.endsWith(" faster than your previous best of " + bob + "!"), line);
    }
  }

  @Test
  void fallSendsBackToCheckpoint() {
    try (TestServer server = TestServer.start(dir)) {
      server.buildCourse("Demo").startRun("bob").walkToCheckpoint("bob");
      server.expect("You reached checkpoint 1 of 1.");
      // Steps of 3 blocks from 64 down to 56 stay above the fail height, so no teleport happens
      // yet; 53 is below it.
      server.run("move bob 0.5 62 7", "move bob 0.5 59 7", "move bob 0.5 56 7");
      server.expectNone("[teleport bob]");
      server.run("move bob 0.5 53 7");
      // With one checkpoint reached, bob returns to it at 0.5 64 5.5, and by default his timer
      // keeps running.
      server.expect("[teleport bob] world 0.5 64 5.5 (PLUGIN)");
      server.expect("[event] ParkourFailEvent");
      server.expect("[sound bob] minecraft:block.note_block.bass");
      server.expect("[particle bob] minecraft:cloud x10");
      server.expect("[chat bob] [BravaTix] You fell and were sent back, and your timer continued.");
      assertEquals(1, server.activeRun("bob").completedCheckpoints());
    }
  }

  @Test
  void restartAndLeave() {
    try (TestServer server = TestServer.start(dir)) {
      // Restart and leave without a run each give the same refusal, hence two identical
      // expectations.
      server.buildCourse("Demo").run("join bob", "as bob pk restart", "as bob pk leave");
      server.expect("[chat bob] [BravaTix] You are not on a parkour run.");
      server.expect("[chat bob] [BravaTix] You are not on a parkour run.");
      server.stepOnStart("bob");
      server.walkToCheckpoint("bob");
      server.expect("You reached checkpoint 1 of 1.");
      server.run("as bob pk restart");
      // Restarting teleports bob to the start and resets the HUD progress to 0/1.
      server.expect("[teleport bob] world 0.5 64 0.5 (PLUGIN)");
      server.expect("Checkpoint 0/1");
      server.expect("[chat bob] [BravaTix] You restarted Demo.");
      server.run("as bob pk leave");
      server.expect("[chat bob] [BravaTix] You left Demo.");
      server.run("as bob pk leave");
      server.expect("[chat bob] [BravaTix] You are not on a parkour run.");
    }
  }

  @Test
  void hudShowsRunWhileRunning() {
    try (TestServer server = TestServer.start(dir)) {
      server.buildCourse("Demo").startRun("bob").walkToFinish("bob");
      String best = time(server.expect("[chat bob] [BravaTix] You finished Demo in "));
      server.expect("Your first time is");
      server.stepOnStart("bob");
      // Action bar parts split on " | " are course, elapsed time, best and checkpoint progress;
      // index 1 is kept to compare against later.
      String[] first = server.expect("[actionbar bob] ").split(" \\| ");
      assertEquals(List.of("[actionbar bob] Demo", "Best " + best, "Checkpoint 0/1"), List.of(first[0], first[2], first[3]));
      server.run("wait 300");
      server.skip();
      String later = server.expect("[actionbar bob] Demo").split(" \\| ")[1];
      // Zero-padded mm:ss.SSS strings sort as text in time order, so a later time compares
      // greater.
      assertTrue(later.matches(TIME) && later.compareTo(first[1]) > 0, later);
      server.walkToCheckpoint("bob");
      server.expect("| Checkpoint 1/1");
      server.run("as bob pk leave");
      String left = server.expect("[chat bob] [BravaTix] You left Demo.");
      List<String> output = server.since(0);
      // Leaving sends an empty action bar just before the left message, which clears the HUD.
      assertEquals("[actionbar bob] ", output.get(output.indexOf(left) - 1));
      server.expectNone("[actionbar bob]");
    }
  }

  /** The time at the end of a line such as "... in 00:01.234!". */
  static String time(String line) {
    // Takes the last space-separated word and drops "!"; for example "... in 00:01.234!" gives
    // "00:01.234".
    String time = line.substring(line.lastIndexOf(' ') + 1).replace("!", "");
    assertTrue(time.matches(TIME), line);
    return time;
  }
}
