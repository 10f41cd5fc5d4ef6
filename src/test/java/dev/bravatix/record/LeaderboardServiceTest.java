/*
 * Tests LeaderboardService on real SQLite repositories with an executor that runs tasks
 * immediately. recordFinish stores the time and refreshes the cached top list, ranks and bests for
 * the course. Change listeners get the course id only when a finish improves a record, and the top
 * list holds at most 10 entries.
 */
package dev.bravatix.record;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bravatix.bootstrap.MainThreadExecutor;
import dev.bravatix.course.Course;
import dev.bravatix.course.CourseSettings;
import dev.bravatix.course.FailBehavior;
import dev.bravatix.course.TeleportBehavior;
import dev.bravatix.course.WorldReference;
import dev.bravatix.database.DatabaseManager;
import dev.bravatix.database.repository.SqliteCourseRepository;
import dev.bravatix.database.repository.SqliteLeaderboardRepository;
import dev.bravatix.database.repository.SqliteRecordRepository;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LeaderboardServiceTest {
  @TempDir
  Path dir;

  @Test
  void finishDropsOtherRanksAndNotifiesOnlyOnImprovement() {
    DatabaseManager database = new DatabaseManager(dir.resolve("bravatix.db"));
    try (database) {
      database.initialize().join();
      Course course = Course.create("Alpha", new WorldReference(UUID.randomUUID(), "world"), 0,
          new CourseSettings(true, false, FailBehavior.NONE, TeleportBehavior.RESET_VELOCITY, true, true, true),
          Instant.now());
      new SqliteCourseRepository(database).save(course).join();
      LeaderboardService service = new LeaderboardService(new SqliteRecordRepository(database),
          new SqliteLeaderboardRepository(database), () -> 10, new ImmediateMainThread());
      List<UUID> notified = new CopyOnWriteArrayList<>();
      service.addChangeListener((courseId, entries) -> notified.add(courseId));
      UUID bob = UUID.randomUUID();
      UUID amy = UUID.randomUUID();

      // The first finish is an improvement and makes the first notification.
      service.recordFinish(course.id(), bob, "bob", 10_000).join();
      assertEquals(OptionalInt.of(1), service.cachedRank(course.id(), bob));

      assertTrue(service.recordFinish(course.id(), amy, "amy", 9_000).join().update().improved());
      // Amy's faster time drops Bob's cached rank instead of moving it to 2, while his cached best
      // stays.
      assertEquals(OptionalInt.empty(), service.cachedRank(course.id(), bob));
      assertEquals(10_000, service.cachedBest(course.id(), bob).orElseThrow().bestTimeMillis());
      assertEquals(OptionalInt.of(1), service.cachedRank(course.id(), amy));
      assertEquals(List.of("amy", "bob"),
          service.cachedTop(course.id()).stream().map(e -> e.record().playerName()).toList());

      // A slower finish is not an improvement, yet it refreshes Bob's rank to 2.
      assertFalse(service.recordFinish(course.id(), bob, "bob", 11_000).join().update().improved());
      assertEquals(OptionalInt.of(2), service.cachedRank(course.id(), bob));
      assertEquals(OptionalInt.of(1), service.cachedRank(course.id(), amy));
      // Bob's first finish and Amy's finish notify; Bob's slower run does not.
      assertEquals(List.of(course.id(), course.id()), notified);
    }
  }

  /**
   * Treats every thread as the main thread and runs each task at once on the caller.
   */
  private static final class ImmediateMainThread implements MainThreadExecutor {
    @Override
    public boolean isMainThread() {
      return true;
    }

    @Override
    public void execute(Runnable task) {
      task.run();
    }
  }
}
