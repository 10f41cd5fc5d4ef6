/*
 * Round-trips a course through SqliteCourseRepository. A course with start, two checkpoints,
 * finish, leaderboard, negative fail height and changed settings must load back equal by name, by
 * id and through findAll. Saving a trimmed version must drop the removed child rows, and deleting
 * must also remove checkpoint, leaderboard and player record rows.
 */
package dev.bravatix.database.repository;

import static dev.bravatix.database.repository.SqliteRecordRepositoryTest.open;
import static dev.bravatix.database.repository.SqliteRecordRepositoryTest.record;
import static dev.bravatix.database.repository.SqliteRecordRepositoryTest.saveCourse;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bravatix.course.BlockPosition;
import dev.bravatix.course.Course;
import dev.bravatix.course.FailBehavior;
import dev.bravatix.course.LeaderboardLocation;
import dev.bravatix.course.Position;
import dev.bravatix.course.TeleportBehavior;
import dev.bravatix.course.TriggerPoint;
import dev.bravatix.course.WorldReference;
import dev.bravatix.database.DatabaseManager;

import java.nio.file.Path;
import java.sql.ResultSet;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SqliteCourseRepositoryTest {
  @TempDir
  Path dir;

  @Test
  void savesLoadsAndDeletesWithChildRows() {
    try (DatabaseManager database = open(dir)) {
      SqliteCourseRepository courses = new SqliteCourseRepository(database);
      Instant now = Instant.ofEpochMilli(5_000);
      // Fractional and negative values (yaw -90.5, leaderboard pitch -4, fail height -12.75,
      // leaderboard in another world) check that each stored field comes back exactly.
      Course course = saveCourse(database)
          .withStart(point(0, 64, 0, -90.5f), now)
          .addCheckpoint(point(1, 65, 2, 45f), now)
          .addCheckpoint(point(2, 66, 4, 180f), now)
          .withFinish(new BlockPosition(3, 67, 6), now)
          .withLeaderboard(new LeaderboardLocation(new WorldReference(UUID.randomUUID(), "lobby"),
              new Position(7.25, 70, -3.5, 12.5f, -4f)), now)
          .withFailHeight(-12.75, now);
      course = course.withSettings(course.settings().withFailBehavior(FailBehavior.END_ATTEMPT)
          .withTeleportBehavior(TeleportBehavior.PRESERVE_VELOCITY).withIntegrityEnabled(false), now);
      courses.save(course).join();
      // Found through its normalized name "alpha".
      assertEquals(Optional.of(course), courses.findByNormalizedName("alpha").join());
      assertEquals(List.of(course), courses.findAll().join());

      Course trimmed = course.removeLastCheckpoint(now).withoutLeaderboard(now);
      courses.save(trimmed).join();
      // Loading back equal to the trimmed course shows the removed checkpoint and the leaderboard
      // were deleted, not left behind.
      assertEquals(Optional.of(trimmed), courses.findById(course.id()).join());

      // Saved again in full and given a player record, so the delete below has rows to remove in
      // all three child tables.
      courses.save(course).join();
      new SqliteRecordRepository(database).saveIfBetter(record(course.id(), UUID.randomUUID(), "bob", 1, 1)).join();
      assertTrue(courses.delete(course.id()).join());
      // A second delete of the same id finds nothing and returns false.
      assertFalse(courses.delete(course.id()).join());
      assertEquals(List.of(), courses.findAll().join());
      for (String table : List.of("checkpoints", "leaderboards", "player_records")) {
        // Counts raw rows per table; the table name is the assertion message, so a failure names
        // the table still holding rows.
        assertEquals(0, database.execute(connection -> {
          try (ResultSet rows = connection.createStatement().executeQuery("SELECT COUNT(*) FROM " + table)) {
            return rows.getInt(1);
          }
        }).join(), table);
      }
    }
  }

  private static TriggerPoint point(int x, int y, int z, float yaw) {
    // Adds 0.1 to y and pitch 10 so fractional coordinates and pitch are stored too.
    return new TriggerPoint(new BlockPosition(x, y, z), new Position(x + 0.5, y + 0.1, z + 0.5, yaw, 10f));
  }
}
