/*
 * Unit tests of the Course value type, without database or server. They check that names are
 * trimmed and paired with a lower-cased normalized name, that the constructor and the with-methods
 * reject bad arguments, that checkpoints are numbered 1, 2, 3 without gaps, and that triggers of
 * one course may not share a block. The constants and the point and course builders here are also
 * used by the other course tests.
 */
package dev.bravatix.course;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class CourseTest {
  static final WorldReference WORLD = new WorldReference(UUID.randomUUID(), "world");
  static final CourseSettings SETTINGS = new CourseSettings(true, false, FailBehavior.LATEST_CHECKPOINT,
      TeleportBehavior.RESET_VELOCITY, true, true, true);
  static final Instant T0 = Instant.ofEpochMilli(1_000);

  static TriggerPoint point(int x, int y, int z) {
    // The teleport position is the block's centre facing yaw 90, e.g. point(1, 64, 0) gives 1.5,
    // 64, 0.5.
    return new TriggerPoint(new BlockPosition(x, y, z), new Position(x + 0.5, y, z + 0.5, 90, 0));
  }

  static Course course(String name) {
    return Course.create(name, WORLD, 40, SETTINGS, T0);
  }

  @Test
  void nameAndFieldRules() {
    Course trimmed = course("  My Course ");
    assertEquals("My Course", trimmed.name());
    assertEquals("my course", trimmed.normalizedName());
    // A normalized name that is not the lower-cased name, here "Alpha" for "Alpha", is refused.
    assertThrows(IllegalArgumentException.class, () -> new Course(UUID.randomUUID(), "Alpha", "Alpha", WORLD,
        Optional.empty(), Optional.empty(), List.of(), Optional.empty(), 40, SETTINGS, T0, T0));
    assertThrows(IllegalArgumentException.class, () -> trimmed.withFailHeight(Double.NaN, T0));
    // An update dated 1 ms before T0 is refused.
    assertThrows(IllegalArgumentException.class, () -> trimmed.withFailHeight(0, T0.minusMillis(1)));
  }

  @Test
  void checkpointOrdersRunFromOneWithoutGaps() {
    Course course = course("Alpha").addCheckpoint(point(1, 64, 0), T0).addCheckpoint(point(2, 64, 0), T0)
        .addCheckpoint(point(3, 64, 0), T0);
    assertEquals(List.of(1, 2, 3), course.checkpoints().stream().map(Checkpoint::order).toList());
    // Removing the last checkpoint drops the third point and keeps the first two.
    Course shorter = course.removeLastCheckpoint(T0);
    assertEquals(List.of(point(1, 64, 0), point(2, 64, 0)),
        shorter.checkpoints().stream().map(Checkpoint::point).toList());
    // Removing from a course with no checkpoints throws IllegalStateException.
    assertThrows(IllegalStateException.class, () -> course("Beta").removeLastCheckpoint(T0));

    Checkpoint first = course.checkpoints().get(0);
    Checkpoint third = course.checkpoints().get(2);
    // Orders 1 and 3 leave a gap at 2.
    assertThrows(IllegalArgumentException.class, () -> withCheckpoints(course, List.of(first, third)));
    // Order 2 is fine, but the checkpoint reuses the first one's id.
    assertThrows(IllegalArgumentException.class, () -> withCheckpoints(course,
        List.of(first, new Checkpoint(first.id(), course.id(), 2, point(5, 64, 0)))));
    // A checkpoint whose course id differs from this course is refused.
    assertThrows(IllegalArgumentException.class, () -> withCheckpoints(course,
        List.of(new Checkpoint(UUID.randomUUID(), UUID.randomUUID(), 1, point(5, 64, 0)))));
  }

  @Test
  void triggersOfOneCourseMustBeOnDifferentBlocks() {
    Course course = course("Alpha").withStart(point(0, 64, 0), T0).addCheckpoint(point(1, 64, 0), T0);
    // A finish one block above the start counts as a different block; start, checkpoint and finish
    // make the course runnable.
    assertTrue(course.withFinish(new BlockPosition(0, 65, 0), T0).isRunnable());
    IllegalArgumentException finishOnStart = assertThrows(IllegalArgumentException.class,
        () -> course.withFinish(new BlockPosition(0, 64, 0), T0));
    assertTrue(finishOnStart.getMessage().contains("trigger"));
  }

  /**
   * Builds through the canonical constructor so the given checkpoint list reaches the
   * constructor's checks directly, bypassing addCheckpoint.
   */
  private static Course withCheckpoints(Course course, List<Checkpoint> checkpoints) {
    return new Course(course.id(), course.name(), course.normalizedName(), course.world(), course.start(),
        course.finish(), checkpoints, course.leaderboard(), course.failHeight(), course.settings(),
        course.createdAt(), course.updatedAt());
  }
}
