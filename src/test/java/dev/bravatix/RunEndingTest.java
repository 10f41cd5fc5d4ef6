/*
 * Checks each way an active run is cut short. Integrity causes fire ParkourIntegrityEvent and
 * message both alice and the runner; quitting, dying, editing or deleting the course and leaving
 * the world end the run with their own messages. Between cases, the tests put bob back on the
 * start plate to begin a fresh run.
 */
package dev.bravatix;

import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RunEndingTest {
  @TempDir
  Path dir;

  @Test
  void integrityViolationsEndRunAndNotifyStaff() {
    try (TestServer server = TestServer.start(dir)) {
      server.buildCourse("Demo").startRun("bob");
      server.expect("[chat bob] [BravaTix] You started Demo");
      // Creative mode is tested on its own first; the table covers the remaining causes.
      server.run("gamemode bob creative");
      server.expect("[event] ParkourIntegrityEvent");
      // Alice gets the staff notice before bob gets his own message.
      server.expect("[chat alice] [BravaTix] bob had their run on Demo ended because of creative-mode.");
      server.expect("[chat bob] [BravaTix] Your run has ended because of creative-mode.");
      // Each row holds the cause name followed by the commands that trigger it; vehicle and elytra
      // also need a move before they are detected.
      String[][] causes = {
          {"spectator-mode", "gamemode bob spectator"},
          {"flight", "fly bob on"},
          {"external-teleport", "tp bob 0.5 64 2"},
          {"vehicle", "ride bob on", "move bob 0.5 64 1"},
          {"elytra", "glide bob on", "move bob 0.5 64 1"}};
      for (String[] cause : causes) {
        // Undoes every state the earlier rows switched on, so a new run is allowed, then steps off
        // and back onto the start plate.
        server.run("gamemode bob survival", "fly bob off", "ride bob off", "glide bob off",
            "move bob 0.5 64 -1.5", "move bob 0.5 64 0.5");
        server.expect("[chat bob] [BravaTix] You started Demo");
        // Skips index 0, the cause name, and runs only the commands.
        server.run(Arrays.copyOfRange(cause, 1, cause.length));
        server.expect("[event] ParkourIntegrityEvent");
        server.expect("[chat alice] [BravaTix] bob had their run on Demo ended because of " + cause[0] + ".");
        server.expect("[chat bob] [BravaTix] Your run has ended because of " + cause[0] + ".");
      }
    }
  }

  @Test
  void quitDeathWorldChangeAndCourseChangesEndRun() {
    try (TestServer server = TestServer.start(dir)) {
      server.buildCourse("Demo").startRun("bob");
      server.expect("[chat bob] [BravaTix] You started Demo");
      // After the quit and rejoin, leave reports no run, which shows that quitting ended it.
      server.run("quit bob", "join bob", "as bob pk leave");
      server.expect("[chat bob] [BravaTix] You are not on a parkour run.");
      server.stepOnStart("bob");
      server.expect("[chat bob] [BravaTix] You started Demo");
      server.run("kill bob");
      server.expect("[chat bob] [BravaTix] You died, so your run has ended.");
      server.stepOnStart("bob");
      server.expect("[chat bob] [BravaTix] You started Demo");
      // Any setting change on the course ends the runs on it.
      server.run("as alice pk setting Demo integrity false");
      server.expect("[chat bob] [BravaTix] The course was changed, so your run has ended.");
      server.stepOnStart("bob");
      server.expect("[chat bob] [BravaTix] You started Demo");
      // The message names the world change, not an external teleport.
      server.run("world other", "tp bob 0.5 64 0.5 other");
      server.expect("[chat bob] [BravaTix] You left the course world, so your run has ended.");
      // Bob has to be back in the course world before he can step on the start plate.
      server.run("tp bob 0.5 64 0.5 world");
      server.stepOnStart("bob");
      server.expect("[chat bob] [BravaTix] You started Demo");
      // Deleting the course gives the same message as changing it.
      server.run("as alice pk delete Demo");
      server.expect("[chat bob] [BravaTix] The course was changed, so your run has ended.");
    }
  }
}
