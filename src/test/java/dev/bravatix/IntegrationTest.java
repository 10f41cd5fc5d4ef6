/*
 * Covers the plugin's outside hooks: PlaceholderAPI values during and after a run, the BravaTixApi
 * service looked up from Bukkit's ServicesManager, and leaderboard holograms through
 * FancyHolograms or DecentHolograms. The extra names passed to TestServer.start choose which of
 * these providers the server offers. The hologram test opens a second server on the same directory
 * to check that placed leaderboards come back after a restart. The last test breaks FancyHolograms
 * mid-run and expects a rebuild to move to DecentHolograms.
 */
package dev.bravatix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.oliver.fancyholograms.api.FancyHologramsPlugin;
import dev.bravatix.api.BravaTixApi;
import dev.bravatix.api.model.CourseView;
import dev.bravatix.api.model.ParkourRunView;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class IntegrationTest {
  /**
   * Every placeholder in a fixed order, so one papi command yields one line of space-separated
   * values that the regex below matches by position.
   */
  private static final String ALL = "%bravatix_course% %bravatix_time% %bravatix_time_ms% %bravatix_best%"
      + " %bravatix_best_ms% %bravatix_rank% %bravatix_checkpoint% %bravatix_checkpoints% %bravatix_status%";

  @TempDir
  Path dir;

  @Test
  void placeholdersDuringAndAfterRun() {
    try (TestServer server = TestServer.start(dir, "PlaceholderAPI")) {
      server.buildCourse("Demo").startRun("bob").walkToFinish("bob");
      // Keeps the word between " is " and the comma, which is the saved best time.
      String best = server.expect("[chat bob] [BravaTix] Your first time is ").replaceAll(".* is (\\S+),.*", "$1");
      // The first two moves step off and back onto the start plate to begin a second run; the next
      // two reach the checkpoint.
      server.run("move bob 0.5 64 -1.5", "move bob 0.5 64 0.5", "move bob 0.5 64 3", "move bob 0.5 64 5.5");
      server.expect("[chat bob] [BravaTix] You reached checkpoint 1 of 1.");
      server.run("papi bob " + ALL);
      String line = server.expect("[papi] ");
      // Positions are course, running time, running milliseconds, best, best milliseconds
      // (captured), rank 1, checkpoint 1, checkpoints 1 and status active.
      Matcher during = Pattern.compile("\\[papi] Demo \\d\\d:\\d\\d\\.\\d{3} \\d+ " + Pattern.quote(best)
          + " (\\d+) 1 1 1 active").matcher(line);
      assertTrue(during.matches(), line);
      // Converts mm:ss.SSS to milliseconds; for example 00:01.234 gives 0 * 60000 + 1 * 1000 + 234
      // = 1234.
      String[] parts = best.split("[:.]");
      long bestMillis = Long.parseLong(parts[0]) * 60_000 + Long.parseLong(parts[1]) * 1_000 + Long.parseLong(parts[2]);
      assertEquals(bestMillis, Long.parseLong(during.group(1)));
      server.run("as bob pk leave", "papi bob " + ALL);
      // With no active run, every value falls back to "-" or -1, best and rank included, and the
      // status becomes idle.
      assertEquals("[papi] - - -1 - -1 - - - idle", server.expect("[papi] "));
    }
  }

  @Test
  void apiFromServicesManager() {
    UUID bob = Player.offlineId("bob");
    try (TestServer server = TestServer.start(dir)) {
      server.buildCourse("Demo").startRun("bob").run("move bob 0.5 64 3", "move bob 0.5 64 5.5");
      server.expect("[chat bob] [BravaTix] You reached checkpoint 1 of 1.");
      // The API is used on the server thread through call, which needs a returned value, hence the
      // null.
      server.server().call(() -> {
        BravaTixApi api = Bukkit.getServicesManager().load(BravaTixApi.class);
        assertEquals(List.of("Demo"), api.courses().stream().map(CourseView::name).toList());
        CourseView demo = api.findCourse("Demo").orElseThrow();
        assertEquals(1, demo.checkpoints());
        assertTrue(demo.runnable());
        assertTrue(api.findCourse("Other").isEmpty());
        ParkourRunView run = api.activeRun(bob).orElseThrow();
        // The run's course must be the same course the name lookup found.
        assertEquals(demo.id(), run.course().id());
        assertEquals(1, run.completedCheckpoints());
        assertTrue(api.isRunning(bob));
        // Alice never started a run, which covers the negative cases.
        assertFalse(api.isRunning(Player.offlineId("alice")));
        assertTrue(api.activeRun(Player.offlineId("alice")).isEmpty());
        return null;
      });
    }
  }

  @ParameterizedTest
  @CsvSource({"FancyHolograms, FancyHolograms stable API", "DecentHolograms, DecentHolograms DHAPI"})
  void leaderboardHolograms(String provider, String adapter) {
    try (TestServer server = TestServer.start(dir, provider)) {
      server.buildCourse("Demo");
      // The hologram id follows "bravatix_", so only the text before it and the position and
      // content after it are matched.
      server.runExpecting("as alice pk leaderboard create Demo", "The leaderboard of Demo was placed at your position.",
          "[hologram] created bravatix_", " at world 3.5 64 -3.5: Demo Top times | No times yet.");
      server.run("pk hologram status");
      server.expect("[console] [BravaTix] Hologram provider " + provider + " (" + adapter
          + ") shows 1 of 1 leaderboards; last failure: none.");
      server.startRun("bob").walkToFinish("bob");
      // Keeps the word between " in " and the closing "!".
      String time = server.expect("[chat bob] [BravaTix] You finished Demo in ").replaceAll(".* in (\\S+)!", "$1");
      String shown = " at world 3.5 64 -3.5: Demo Top times | #1 bob - " + time;
      // Finishing updates the hologram by itself, before any refresh command.
      assertTrue(server.expect("[hologram] updated bravatix_").endsWith(shown));
      // Refreshing one course and then all courses must both redraw the same content.
      server.runExpecting("pk hologram refresh Demo", "[console] [BravaTix] The holograms were refreshed.", shown);
      server.runExpecting("pk hologram refresh", "[console] [BravaTix] The holograms were refreshed.", shown);
      // A rebuild removes each hologram and then creates it again.
      server.run("pk hologram rebuild");
      server.expect("[hologram] removed");
      server.expect("[hologram] created");
      // A second world holds a second course, so holograms must follow the world they were placed
      // in.
      server.run("world arena", "tp alice 0.5 64 0.5 arena", "as alice pk create Arena");
      server.expect("Course Arena was created in arena");
      server.runExpecting("as alice pk leaderboard create Arena", " at arena 0.5 64 0.5: Arena Top times | No times yet.");
      // Only Demo's leaderboard is removed; Arena's stays for the restart below.
      server.runExpecting("as alice pk leaderboard remove Demo", "[hologram] removed bravatix_");
    }
    try (TestServer server = TestServer.start(dir, provider)) {
      // No hologram appears at startup because Arena's world is not loaded yet; it is created once
      // the world loads.
      server.expectNone("[hologram]");
      server.run("world arena");
      assertTrue(server.expect("[hologram] created").endsWith(" at arena 0.5 64 0.5: Arena Top times | No times yet."));
    }
  }

  @Test
  void fancyHologramsFailureFallsBackToDecentHolograms() {
    // Both providers are offered, and FancyHolograms is used first while its API works.
    try (TestServer server = TestServer.start(dir, "FancyHolograms", "DecentHolograms")) {
      server.run("join alice op", "as alice pk create Demo");
      server.expect("Course Demo was created");
      server.run("as alice pk leaderboard create Demo");
      server.expect("[hologram] created");
      server.run("pk hologram status");
      server.expect("Hologram provider FancyHolograms (FancyHolograms stable API) shows 1 of 1");
      server.server().call(() -> {
        // After this reset, the next rebuild is expected to warn that FancyHolograms could not be
        // initialized and to use DecentHolograms instead.
        FancyHologramsPlugin.reset(false);
        return null;
      });
      server.run("pk hologram rebuild");
      server.expect("[hologram] removed");
      server.expect("[log WARNING] FancyHolograms was detected but its API could not be initialized.");
      server.expect("[hologram] created");
      server.run("pk hologram status");
      server.expect("Hologram provider DecentHolograms (DecentHolograms DHAPI) shows 1 of 1");
    }
  }
}
