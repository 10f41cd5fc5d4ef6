/*
 * Tests TriggerIndex.build, which maps each world-and-block key to the start, checkpoint or finish
 * of one course. Two courses with triggers on the same block make build throw, while equal
 * coordinates in different worlds stay separate keys.
 */
package dev.bravatix.course;

import static dev.bravatix.course.CourseTest.T0;
import static dev.bravatix.course.CourseTest.course;
import static dev.bravatix.course.CourseTest.point;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class TriggerIndexTest {
  @Test
  void clashAcrossCoursesIsRefused() {
    Course alpha = course("Alpha").withStart(point(0, 64, 0), T0);
    Course beta = course("Beta").addCheckpoint(point(5, 64, 0), T0).withFinish(new BlockPosition(0, 64, 0), T0);
    // Alpha's start and Beta's finish are both at 0 64 0 in the same world.
    assertThrows(TriggerConflictException.class, () -> TriggerIndex.build(List.of(alpha, beta)));
  }

  @Test
  void findsByWorldAndBlock() {
    Course alpha = course("Alpha").withStart(point(0, 64, 0), T0).addCheckpoint(point(1, 64, 0), T0)
        .addCheckpoint(point(2, 64, 0), T0).withFinish(new BlockPosition(3, 64, 0), T0);
    WorldReference nether = new WorldReference(UUID.randomUUID(), "nether");
    Course beta = Course.create("Beta", nether, 0, alpha.settings(), T0).withStart(point(0, 64, 0), T0);
    TriggerIndex index = TriggerIndex.build(List.of(alpha, beta));

    // Alpha's start, two checkpoints and finish make 4, plus Beta's start makes 5.
    assertEquals(5, index.size());
    assertEquals(Optional.of(TriggerReference.start(alpha.id())), index.find(key(alpha.world(), 0)));
    // The block at x = 2 is Alpha's second checkpoint, so its order is 2.
    assertEquals(Optional.of(TriggerReference.checkpoint(alpha.id(), 2)), index.find(key(alpha.world(), 2)));
    assertEquals(Optional.of(TriggerReference.finish(alpha.id())), index.find(key(alpha.world(), 3)));
    // Same coordinates as Alpha's start, told apart only by the world.
    assertEquals(Optional.of(TriggerReference.start(beta.id())), index.find(key(nether, 0)));
    assertEquals(Optional.empty(), index.find(key(nether, 1)));
  }

  private static BlockKey key(WorldReference world, int x) {
    return BlockKey.of(world, new BlockPosition(x, 64, 0));
  }
}
