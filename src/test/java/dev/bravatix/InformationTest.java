/*
 * Checks the read-only parkour commands by driving a TestServer with scripted commands and
 * matching its output lines in order. Each test starts a fresh server in the temporary directory
 * and closes it through try-with-resources. The finish helper runs one player over Demo and
 * returns the saved time, read back through RunTest.time, so later expectations can quote it
 * exactly.
 */
package dev.bravatix;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InformationTest {
  @TempDir
  Path dir;

  @Test
  void rootAndHelpShowHelpLines() {
    try (TestServer server = TestServer.start(dir)) {
      server.run("join bob");
      // The bare root command and the explicit help subcommand must print the same four lines, so
      // the same expectations are repeated for each.
      for (String command : List.of("as bob pk", "as bob pk help")) {
        server.run(command);
        server.expect("[chat bob] [BravaTix] Parkour commands:");
        server.expect("[chat bob] /parkour create <course> creates a course here.");
        server.expect("[chat bob] /parkour top <course> shows the best times.");
        server.expect("[chat bob] /parkour help shows this help.");
      }
    }
  }

  @Test
  void listAndInfoDescribeCourses() {
    try (TestServer server = TestServer.start(dir)) {
      // Empty is created at alice's spot with no start or finish, so the list below must call it
      // incomplete with 0 checkpoints.
      server.buildCourse("Demo").run("as alice pk create Empty");
      server.expect("Course Empty was created");
      // Bob joins first so the list output goes to his chat.
      server.run("join bob", "as bob pk list");
      server.expect("[chat bob] [BravaTix] There are 2 courses:");
      server.expect("[chat bob] - Demo is in world with 1 checkpoints and is ready.");
      server.expect("[chat bob] - Empty is in world with 0 checkpoints and is incomplete.");
      server.run("as bob pk info Demo");
      server.expect("[chat bob] [BravaTix] Course Demo:");
      server.expect("[chat bob] It is in world and is ready. Start is set, finish is set, it has 1 checkpoints,"
          + " the fail height is 54.0, the leaderboard is missing and integrity is true.");
    }
  }

  @Test
  void topListsTimesFastestFirst() {
    try (TestServer server = TestServer.start(dir)) {
      server.buildCourse("Demo");
      // Carol finishes first but pauses 400 ms longer, so the expected order proves sorting by
      // time rather than by finish order.
      String slow = finish(server, "carol", 400);
      String fast = finish(server, "bob", 0);
      server.run("as alice pk top Demo");
      server.expect("[chat alice] [BravaTix] Top times on Demo:");
      server.expect("[chat alice] #1 bob finished in " + fast);
      server.expect("[chat alice] #2 carol finished in " + slow);
    }
  }

  @Test
  void statsShowBestTimeAndRank() {
    try (TestServer server = TestServer.start(dir)) {
      server.buildCourse("Demo");
      // Bob sets the faster time first, which leaves carol at rank 2.
      finish(server, "bob", 0);
      String time = finish(server, "carol", 300);
      server.run("as carol pk stats Demo");
      server.expect("[chat carol] [BravaTix] Your stats on Demo:");
      server.expect("[chat carol] Your best time is " + time + " and your rank is 2.");
    }
  }

  /** Runs the course with `player` (joining), pausing on the way, and returns the saved time. */
  static String finish(TestServer server, String player, long pauseMs) {
    // The wait command runs between starting and walking to the finish, so pauseMs adds to the
    // recorded time.
    server.startRun(player).run("wait " + pauseMs).walkToFinish(player);
    String time = RunTest.time(server.expect("[chat " + player + "] [BravaTix] You finished Demo in "));
    // Expecting a first-time message assumes each player finishes only once per server.
    server.expect("[chat " + player + "] [BravaTix] Your first time is " + time);
    return time;
  }
}
