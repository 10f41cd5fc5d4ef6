/*
 * Checks the rules applied during a run: checkpoints count only in order, the finish needs all of
 * them, each fail-behavior choice on a fall, velocity after the fail teleport, and an unknown
 * particle type in the config. Course settings change through the setting helper. The fall helper
 * drops bob below the fail height in two moves.
 */
package dev.bravatix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.bravatix.api.model.ParkourRunView;
import java.io.IOException;
import java.nio.file.Path;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class RunRulesTest {
  @TempDir
  Path dir;

  @Test
  void checkpointsCountOnlyInOrderAndFinishNeedsThemAll() {
    try (TestServer server = TestServer.start(dir)) {
      // Adds a plate at 3.5 64 5.5 as checkpoint 2; the existing one at 0.5 64 5.5 stays
      // checkpoint 1.
      server.buildCourse("Demo").run("setblock 3 64 5 oak_pressure_plate", "move alice 3.5 64 5.5",
          "as alice pk checkpoint add Demo");
      server.expect("Checkpoint 2 of Demo");
      // Bob steps on checkpoint 2 first, which is refused and leaves the count at 0.
      server.startRun("bob").run("move bob 2.5 64 2.5", "move bob 3.5 64 5.5");
      server.expect("[chat bob] [BravaTix] You need to reach checkpoint 1 next.");
      assertEquals(0, server.activeRun("bob").completedCheckpoints());
      // The finish at 0.5 64 10.5 is refused while both checkpoints are missing.
      server.run("move bob 1.5 64 8", "move bob 0.5 64 10.5");
      server.expect("[chat bob] [BravaTix] You still have 2 checkpoints to reach before the finish.");
      server.run("move bob 0.5 64 7.5", "move bob 0.5 64 5.5");
      server.expect("You reached checkpoint 1 of 2.");
      // Stepping off and back onto checkpoint 1 after it was reached prints nothing that mentions
      // reaching.
      server.run("move bob 0.5 64 4.5", "move bob 0.5 64 5.5");
      server.expectNone("reach");
      server.run("move bob 2.5 64 5.5", "move bob 3.5 64 5.5");
      server.expect("You reached checkpoint 2 of 2.");
      server.run("move bob 1.5 64 8", "move bob 0.5 64 10.5");
      server.expect("You finished Demo in");
    }
  }

  /** Both send the player back to the start after a checkpoint; only the timer reset restarts the clock. */
  @ParameterizedTest
  @CsvSource({"fail-behavior course-start, continued, false", "reset-timer-on-fail true, reset, true"})
  void fallAfterCheckpointReturnsToStart(String setting, String timer, boolean clockRestarts) {
    try (TestServer server = TestServer.start(dir)) {
      setting(server.buildCourse("Demo"), setting);
      // The 300 ms wait makes the elapsed time large enough that a restarted clock is clearly
      // smaller after the fall.
      server.startRun("bob").run("wait 300", "move bob 0.5 64 2.5", "move bob 0.5 64 5.5");
      server.expect("You reached checkpoint 1 of 1.");
      long started = server.activeRun("bob").elapsedMillis();
      fall(server, "5.5");
      // Both settings send bob to the course start at 0.5 64 0.5, not to the checkpoint, and clear
      // his checkpoints.
      server.expect("[teleport bob] world 0.5 64 0.5 (PLUGIN)");
      server.expect("your timer " + timer + ".");
      ParkourRunView view = server.activeRun("bob");
      assertEquals(0, view.completedCheckpoints());
      // The clock counts as restarted when elapsed time after the fall is below the value read at
      // the checkpoint.
      assertEquals(clockRestarts, view.elapsedMillis() < started, () -> view.elapsedMillis() + " ms, was " + started);
    }
  }

  @Test
  void endAttemptEndsTheRunAndNoneIgnoresTheFall() {
    try (TestServer server = TestServer.start(dir)) {
      setting(server.buildCourse("Demo"), "fail-behavior end-attempt");
      server.startRun("bob");
      fall(server, "0.5");
      server.expect("[chat bob] [BravaTix] You fell, so your run on Demo has ended.");
      assertNull(server.activeRun("bob"));
      // This setting is changed while no run is active, and then a new run is started.
      setting(server, "fail-behavior none");
      server.run("move bob 0.5 64 -1.5", "move bob 0.5 64 0.5");
      server.expect("You started Demo");
      fall(server, "0.5");
      // With none, the fall fires no fail event and the run goes on.
      server.expectNone("ParkourFailEvent");
      assertNotNull(server.activeRun("bob"));
    }
  }

  @Test
  void teleportBehaviorResetsOrKeepsVelocity() {
    try (TestServer server = TestServer.start(dir)) {
      server.buildCourse("Demo").startRun("bob");
      // By default the fail teleport clears the downward velocity set before the fall.
      assertEquals(0, velocityAfterFall(server), 1e-9);
      setting(server, "teleport-behavior preserve-velocity");
      server.run("move bob 0.5 64 -1.5", "move bob 0.5 64 0.5");
      server.expect("You started Demo");
      // With preserve-velocity the -3 set before the fall is still there after the teleport.
      assertEquals(-3, velocityAfterFall(server), 1e-9);
    }
  }

  @Test
  void unknownCheckpointParticleIsAcceptedSkippedAndWarnedOnce() throws IOException {
    TestServer.writeData(dir, "config.yml", "checkpoint:\n  particles:\n    type: 'minecraft:nope'\n");
    try (TestServer server = TestServer.start(dir)) {
      server.buildCourse("Demo").startRun("bob");
      // Both checkpoint hits still play their sound, so the bad particle is skipped without
      // stopping checkpoint handling.
      for (int attempt = 0; attempt < 2; attempt++) {
        server.run("as bob pk restart", "move bob 0.5 64 2.5", "move bob 0.5 64 5.5");
        server.expect("[sound bob] minecraft:entity.experience_orb.pickup");
      }
      // The warning must appear exactly once in all output since the start, even after two
      // checkpoint hits.
      assertEquals(1, server.since(0).stream()
          .filter(line -> line.contains("Unknown checkpoint particle: minecraft:nope")).count());
    }
  }

  private static double velocityAfterFall(TestServer server) {
    // The player is fetched on the server thread and reused for the later calls.
    Player bob = server.server().call(() -> Bukkit.getPlayerExact("bob"));
    server.server().call(() -> {
      // A distinct downward velocity tells a preserved value apart from a reset one.
      bob.setVelocity(new Vector(0, -3, 0));
      return null;
    });
    fall(server, "0.5");
    server.expect("[teleport bob] world 0.5 64 0.5 (PLUGIN)");
    return server.server().call(() -> bob.getVelocity().getY());
  }

  private static void setting(TestServer server, String setting) {
    server.run("as alice pk setting Demo " + setting);
    server.expect(" of Demo is now ");
  }

  /** Drops bob below the fail height (54) at x 0.5 in two moves short enough for integrity. */
  private static void fall(TestServer server, String z) {
    // z keeps bob's current horizontal position, so only his height changes.
    server.run("move bob 0.5 60 " + z, "move bob 0.5 53 " + z);
  }
}
