/*
 * Tests saveIfBetter, which keeps one best record per course and player. A new time replaces the
 * stored one only if strictly lower, and each result tells whether it improved and what the
 * previous best was. Also holds the open, saveCourse and record helpers used by the other
 * repository tests.
 */
package dev.bravatix.database.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bravatix.course.Course;
import dev.bravatix.course.CourseSettings;
import dev.bravatix.course.FailBehavior;
import dev.bravatix.course.TeleportBehavior;
import dev.bravatix.course.WorldReference;
import dev.bravatix.database.DatabaseManager;
import dev.bravatix.record.PlayerRecord;
import dev.bravatix.record.RecordUpdateResult;

import java.nio.file.Path;
import java.time.Instant;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SqliteRecordRepositoryTest {
  @TempDir
  Path dir;

  @Test
  void keepsOnlyStrictlyFasterTimes() {
    try (DatabaseManager database = open(dir)) {
      UUID course = saveCourse(database).id();
      SqliteRecordRepository records = new SqliteRecordRepository(database);
      UUID player = UUID.randomUUID();

      RecordUpdateResult first = records.saveIfBetter(record(course, player, "bob", 12_000, 100)).join();
      assertTrue(first.improved());
      // The first record has no previous best.
      assertEquals(OptionalLong.empty(), first.previousBestMillis());

      RecordUpdateResult faster = records.saveIfBetter(record(course, player, "bob", 11_000, 200)).join();
      assertTrue(faster.improved());
      assertEquals(OptionalLong.of(12_000), faster.previousBestMillis());

      PlayerRecord best = record(course, player, "bob", 11_000, 200);
      // An equal 11 000 ms at a later moment is not an improvement; the stored record keeps the
      // earlier time 200.
      RecordUpdateResult equal = records.saveIfBetter(record(course, player, "bob", 11_000, 300)).join();
      assertFalse(equal.improved());
      assertEquals(OptionalLong.of(11_000), equal.previousBestMillis());
      assertEquals(best, equal.storedRecord());

      // A slower run keeps the time but updates the name: the stored record becomes "Bobby" with
      // 11 000 ms achieved at 200.
      RecordUpdateResult slower = records.saveIfBetter(record(course, player, "Bobby", 15_000, 400)).join();
      assertFalse(slower.improved());
      assertEquals(OptionalLong.of(11_000), slower.previousBestMillis());
      PlayerRecord renamed = record(course, player, "Bobby", 11_000, 200);
      assertEquals(renamed, slower.storedRecord());
      assertEquals(Optional.of(renamed), records.find(course, player).join());
    }
  }

  static DatabaseManager open(Path dir) {
    DatabaseManager database = new DatabaseManager(dir.resolve("bravatix.db"));
    // Blocks until the database is ready so tests can use it at once.
    database.initialize().join();
    return database;
  }

  /**
   * Saves a course named Alpha in its own world, so records saved later belong to an existing
   * course.
   */
  static Course saveCourse(DatabaseManager database) {
    Course course = Course.create("Alpha", new WorldReference(UUID.randomUUID(), "world"), 40,
        new CourseSettings(true, false, FailBehavior.NONE, TeleportBehavior.RESET_VELOCITY, true, true, true),
        Instant.ofEpochMilli(1_000));
    new SqliteCourseRepository(database).save(course).join();
    return course;
  }

  /**
   * achievedAt is taken as milliseconds since the epoch.
   */
  static PlayerRecord record(UUID course, UUID player, String name, long millis, long achievedAt) {
    return new PlayerRecord(course, player, name, millis, Instant.ofEpochMilli(achievedAt));
  }
}
