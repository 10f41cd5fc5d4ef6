/*
 * Drives course editing end to end through a scripted TestServer. Each run line is a console
 * command, or a player action written with as. Each expect waits for output that matches, tagged
 * with its channel such as chat, console, tab or hologram. The tests cover creating and deleting
 * courses, setting start, finish and checkpoint plates, changing settings, leaderboard holograms
 * and tab completion, each with its refusal messages.
 */
package dev.bravatix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CourseBuildingTest {
  @TempDir
  Path dir;

  /**
   * standIns such as a hologram plugin name go to TestServer.start; the server comes back open, so
   * callers close it with try-with-resources.
   */
  private TestServer withDemo(String... standIns) {
    TestServer server = TestServer.start(dir, standIns);
    server.run("join alice op", "as alice pk create Demo");
    // Only the start of the message is given, and the full line at creation shows it continues, so
    // expect accepts part of a line.
    server.expect("[chat alice] [BravaTix] Course Demo was created");
    return server;
  }

  @Test
  void createsCourseBelowPlayerAndRefusesBadNames() {
    try (TestServer server = TestServer.start(dir)) {
      server.run("join alice op", "move alice 0.5 70.5 0.5", "as alice pk create Demo");
      // With alice at y 70.5 the reported fail height is 60.50, ten blocks lower, shown with two
      // decimals.
      server.expect("[chat alice] [BravaTix] Course Demo was created in world with fail height 60.50.");
      // DEMO is refused as a duplicate of Demo, so names clash regardless of case.
      server.run("as alice pk create DEMO");
      server.expect("[chat alice] [BravaTix] A course named DEMO already exists.");
      server.run("as alice pk create \"  \"");
      server.expect("That course name is not valid: Course name must not be blank");
      // 65 characters is one past the 64-character limit named in the message.
      server.run("as alice pk create " + "x".repeat(65));
      server.expect("That course name is not valid: Course name must not exceed 64 characters");
      // A line without as runs from the console, which create refuses.
      server.run("pk create Other");
      server.expect("[console] [BravaTix] Only players can use this command.");
    }
  }

  @Test
  void deletesCourse() {
    try (TestServer server = withDemo()) {
      // bob joined without op, and his reply shows delete is hidden from him by the command parser
      // rather than refused with a permission message.
      server.run("join bob", "as bob pk delete Demo", "as alice pk delete Demo");
      server.expect("[chat bob] No subcommand matches this word (after \"pk\")");
      server.expect("[chat alice] [BravaTix] Course Demo was deleted.");
      // After deletion the console list is empty, and a second delete finds nothing.
      server.run("pk list", "as alice pk delete Demo");
      server.expect("[console] [BravaTix] No courses have been created yet.");
      server.expect("[chat alice] [BravaTix] No course named Demo was found.");
    }
  }

  @Test
  void setsStartAndFinishFromPlates() {
    try (TestServer server = withDemo()) {
      // Two plates are placed, and the reply shows setstart took the one at 0 64 0.
      server.run("setblock 0 64 0 stone_pressure_plate", "setblock 0 64 3 oak_pressure_plate",
          "as alice pk setstart Demo");
      server.expect("[chat alice] [BravaTix] The start of Demo is now at 0, 64, 0.");
      // At 0.5 64 1.5, yaw 0 faces south (+z) and pitch 45 looks down, so the plate in view is the
      // one at 0 64 3.
      server.run("move alice 0.5 64 1.5 0 45", "as alice pk setfinish Demo");
      server.expect("[chat alice] [BravaTix] The finish of Demo is now at 0, 64, 3.");
      server.run("as alice pk create Other");
      server.expect("Course Other was created");
      // alice still looks at Demo's finish plate, so it is refused as a start for another course
      // and then for Demo itself.
      server.run("as alice pk setstart Other");
      server.expect("[chat alice] [BravaTix] That pressure plate is already used by a course.");
      server.run("as alice pk setstart Demo");
      server.expect("[chat alice] [BravaTix] That pressure plate is already used by a course.");
      // At 4.5 64 4.5 looking level, there is no plate underfoot or in view.
      server.run("move alice 4.5 64 4.5 0 0", "as alice pk setstart Demo");
      server.expect("[chat alice] [BravaTix] Stand on or look at a pressure plate to do that.");
      // In another world the edit is refused, and the message names the course's world, world.
      server.run("world nether", "tp alice 0.5 64 0.5 nether", "as alice pk setstart Demo");
      server.expect("[chat alice] [BravaTix] Course Demo is in world world, so you must be there to edit it.");
    }
  }

  @Test
  void addsAndRemovesLastCheckpoint() {
    try (TestServer server = withDemo()) {
      // Removing is refused before any checkpoint exists.
      server.run("as alice pk checkpoint remove Demo");
      server.expect("[chat alice] [BravaTix] Course Demo has no checkpoints to remove.");
      // alice stands on each new plate for z from 5 to 7, so the checkpoints are numbered z - 4,
      // that is 1, 2 and 3.
      for (int z = 5; z <= 7; z++) {
        server.run("setblock 0 64 " + z + " oak_pressure_plate", "move alice 0.5 64 " + z + ".5",
            "as alice pk checkpoint add Demo");
        server.expect("Checkpoint " + (z - 4) + " of Demo was added at 0, 64, " + z + ".");
      }
      // Remove takes the highest number, so checkpoint 3 at z 7 goes.
      server.run("as alice pk checkpoint remove Demo");
      server.expect("[chat alice] [BravaTix] Checkpoint 3 of Demo was removed.");
      // The plate at z 6 still belongs to checkpoint 2.
      server.run("move alice 0.5 64 6.5", "as alice pk checkpoint add Demo");
      server.expect("That pressure plate is already used by a course.");
      // The freed plate at z 7 is accepted again and gets number 3 once more.
      server.run("move alice 0.5 64 7.5", "as alice pk checkpoint add Demo");
      server.expect("Checkpoint 3 of Demo was added at 0, 64, 7.");
    }
  }

  @Test
  void changesSettings() {
    try (TestServer server = withDemo()) {
      // Settings are accepted from the console; 12.5 is echoed here as 12.50, but pk info later
      // shows it as 12.5.
      server.run("pk setting Demo fail-height 12.5");
      server.expect("[console] [BravaTix] fail-height of Demo is now 12.50.");
      server.run("pk setting Demo integrity false");
      server.expect("[console] [BravaTix] integrity of Demo is now false.");
      server.run("pk setting Demo fail-behavior course-start");
      server.expect("[console] [BravaTix] fail-behavior of Demo is now course-start.");
      server.run("pk info Demo");
      server.expect("the fail height is 12.5, the leaderboard is missing and integrity is false.");
      // Three bad inputs run together, and the expects follow in the same order as their replies.
      server.run("pk setting Demo fail-behavior sideways", "pk setting Demo teleport-behavior warp",
          "pk setting Nope integrity true");
      server.expect("[console] [BravaTix] sideways is not a valid value for fail-behavior.");
      server.expect("[console] [BravaTix] warp is not a valid value for teleport-behavior.");
      server.expect("[console] [BravaTix] No course named Nope was found.");
    }
  }

  @Test
  void createsAndRemovesLeaderboard() {
    try (TestServer server = withDemo("DecentHolograms")) {
      server.run("move alice 2.5 64 3.5", "as alice pk leaderboard create Demo");
      server.expect("[chat alice] [BravaTix] The leaderboard of Demo was placed at your position.");
      assertHologram(server, "created \\S+ at world 2\\.5 64 3\\.5: Demo Top times.*");
      server.run("as alice pk leaderboard remove Demo");
      server.expect("[chat alice] [BravaTix] The leaderboard of Demo was removed.");
      assertHologram(server, "removed .*");
      server.run("as alice pk leaderboard remove Demo");
      server.expect("[chat alice] [BravaTix] Course Demo has no leaderboard.");
    }
  }

  /** Hologram lines may come before or after the chat message. */
  private static void assertHologram(TestServer server, String regex) {
    // since(0) scans every output line from the start until the regex matches or TIMEOUT_MS
    // passes, so ordering against the chat line does not matter.
    assertTrue(server.server().await(() -> server.since(0).stream()
        .anyMatch(line -> line.matches("\\[hologram] " + regex)), TestServer.TIMEOUT_MS), regex);
  }

  @Test
  void completesCourseNamesAndSettingValues() {
    try (TestServer server = withDemo()) {
      // Quoted names may hold spaces and non-ASCII letters.
      server.run("as alice pk create \"My Course\"");
      server.expect("Course My Course was created");
      server.run("as alice pk create \"Café\"");
      server.expect("Course Café was created");
      // A trailing space asks for every course name; the reply is ordered by name, quotes Café and
      // My Course, and a partial quoted name or prefix narrows it.
      server.run("tab alice pk delete ", "tab alice pk info \"My", "tab alice pk setting Demo fail-behavior c");
      server.expect("[tab] \"Café\", Demo, \"My Course\"");
      server.expect("[tab] \"My Course\"");
      server.expect("[tab] course-start");
    }
  }
}
