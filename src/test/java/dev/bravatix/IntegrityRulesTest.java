package dev.bravatix;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bravatix.api.BravaTixApi;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IntegrityRulesTest {
  @TempDir
  Path dir;

  @Test
  void onlyConsecutiveTooLongMovesUpToTheStrikeLimitEndTheRun() throws IOException {
    Path config = Files.createDirectories(dir.resolve("plugins/BravaTix")).resolve("config.yml");
    Files.writeString(config, "integrity:\n  maximum-move-distance: 4.0\n  movement-strikes: 3\n");
    try (TestServer server = TestServer.start(dir)) {
      server.buildCourse("Demo").startRun("bob");
      server.expect("You started Demo");
      // Strikes 1 and 2, a move of exactly 4 clears them, strikes 1 and 2 again, then strike 3.
      server.run("move bob 5.5 64 0.5", "move bob 10.5 64 0.5", "move bob 14.5 64 0.5",
          "move bob 19.5 64 0.5", "move bob 24.5 64 0.5");
      server.expectNone("Your run has ended");
      assertTrue(running(server));
      server.run("move bob 29.5 64 0.5");
      server.expect("[chat bob] [BravaTix] Your run has ended because of impossible-movement.");
      assertFalse(running(server));
    }
  }

  @Test
  void courseWithIntegrityOffIgnoresLongMovesAndFlight() {
    try (TestServer server = TestServer.start(dir)) {
      server.buildCourse("Demo").run("as alice pk setting Demo integrity false");
      server.expect("integrity of Demo is now false");
      server.startRun("bob").run("move bob 13.5 64 0.5", "move bob 26.5 64 0.5", "move bob 39.5 64 0.5",
          "fly bob on", "move bob 39.5 65 0.5");
      server.expectNone("Your run has ended");
      assertTrue(running(server));
    }
  }

  private static boolean running(TestServer server) {
    return server.server().call(() -> Bukkit.getServicesManager().load(BravaTixApi.class)
        .isRunning(Player.offlineId("bob")));
  }
}
