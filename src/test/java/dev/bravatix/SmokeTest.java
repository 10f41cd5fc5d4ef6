package dev.bravatix;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SmokeTest {
  @TempDir
  Path dir;

  @Test
  void runsCourse() {
    try (TestServer server = TestServer.start(dir)) {
      server.buildCourse("Demo").startRun("bob");
      server.expect("[event] ParkourStartEvent");
      server.walkToFinish("bob");
      server.expect("[event] ParkourCheckpointEvent");
      server.expect("[event] ParkourFinishEvent");
      server.expect("Your first time is");
    }
  }
}
