package dev.bravatix.course;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class FailBehaviorTest {
  @Test
  void parsesConfigAndStoredForms() {
    assertEquals(FailBehavior.LATEST_CHECKPOINT, FailBehavior.parse("latest-checkpoint"));
    assertEquals(FailBehavior.LATEST_CHECKPOINT, FailBehavior.parse("LATEST_CHECKPOINT"));
    assertEquals(FailBehavior.END_ATTEMPT, FailBehavior.parse(" End-Attempt "));
    assertEquals(TeleportBehavior.PRESERVE_VELOCITY, TeleportBehavior.parse("preserve-velocity"));
    assertEquals(TeleportBehavior.RESET_VELOCITY, TeleportBehavior.parse("RESET_VELOCITY"));
    assertThrows(IllegalArgumentException.class, () -> FailBehavior.parse("checkpoint"));
    assertThrows(IllegalArgumentException.class, () -> FailBehavior.parse(null));
    assertThrows(IllegalArgumentException.class, () -> TeleportBehavior.parse("keep"));
  }
}
