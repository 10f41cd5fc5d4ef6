/*
 * Checks the movement integrity rules: a configured maximum move distance with a strike limit, and
 * a per-course switch that turns the checks off. TestServer.writeData places the config before the
 * server starts, so the plugin loads these limits on enable.
 */
package dev.bravatix;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IntegrityRulesTest {
  @TempDir
  Path dir;

  @Test
  void onlyConsecutiveTooLongMovesUpToTheStrikeLimitEndTheRun() throws IOException {
    // Moves longer than 4.0 blocks count as strikes, and 3 strikes in a row end the run.
    TestServer.writeData(dir, "config.yml", "integrity:\n  maximum-move-distance: 4.0\n  movement-strikes: 3\n");
    try (TestServer server = TestServer.start(dir)) {
      server.buildCourse("Demo").startRun("bob");
      server.expect("You started Demo");
      // Strikes 1 and 2, a move of exactly 4 clears them, strikes 1 and 2 again, then strike 3.
      server.run("move bob 5.5 64 0.5", "move bob 10.5 64 0.5", "move bob 14.5 64 0.5",
          "move bob 19.5 64 0.5", "move bob 24.5 64 0.5");
      server.expectNone("Your run has ended");
      assertNotNull(server.activeRun("bob"));
      // The move from 24.5 to 29.5 is 5 blocks, the third strike in a row, so the run ends here.
      server.run("move bob 29.5 64 0.5");
      server.expect("[chat bob] [BravaTix] Your run has ended because of impossible-movement.");
      assertNull(server.activeRun("bob"));
    }
  }

  @Test
  void courseWithIntegrityOffIgnoresLongMovesAndFlight() {
    try (TestServer server = TestServer.start(dir)) {
      // Changing the setting must happen before the run starts, because a course change ends
      // active runs.
      server.buildCourse("Demo").run("as alice pk setting Demo integrity false");
      server.expect("integrity of Demo is now false");
      // Each move is 13 blocks and flight is switched on, both of which would end the run if
      // integrity were on.
      server.startRun("bob").run("move bob 13.5 64 0.5", "move bob 26.5 64 0.5", "move bob 39.5 64 0.5",
          "fly bob on", "move bob 39.5 65 0.5");
      server.expectNone("Your run has ended");
      assertNotNull(server.activeRun("bob"));
    }
  }
}
