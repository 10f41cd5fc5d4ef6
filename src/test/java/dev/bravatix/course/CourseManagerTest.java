/*
 * Tests CourseManager against a real SQLite database in a temporary folder, with the test thread
 * acting as the server main thread. Each test starts from two courses, Alpha and Beta, both
 * created in setup with fail height 40. Every future the manager returns is driven to completion
 * by QueuedMainThread.await, which runs queued main-thread tasks until that future is done. The
 * tests check each refusal reason (not found, duplicate name, busy, trigger conflict, invalid
 * course), that the trigger index follows updates and deletes, and that change listeners are
 * called once per change and that their failures surface.
 */
package dev.bravatix.course;

import static dev.bravatix.course.CourseTest.SETTINGS;
import static dev.bravatix.course.CourseTest.T0;
import static dev.bravatix.course.CourseTest.WORLD;
import static dev.bravatix.course.CourseTest.point;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bravatix.bootstrap.MainThreadExecutor;
import dev.bravatix.database.DatabaseManager;
import dev.bravatix.database.repository.SqliteCourseRepository;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CourseManagerTest {
  @TempDir
  Path dir;
  DatabaseManager database;
  /**
   * Records the thread that constructs it as the main thread, so isMainThread is true only there.
   */
  final QueuedMainThread mainThread = new QueuedMainThread();
  CourseManager manager;

  @BeforeEach
  void open() {
    database = new DatabaseManager(dir.resolve("bravatix.db"));
    // Blocks until the database is ready, before the manager reads from it.
    database.initialize().join();
    manager = new CourseManager(new SqliteCourseRepository(database), mainThread);
    // Awaited through mainThread rather than joined, so any task the manager queues for the main
    // thread gets run while waiting.
    mainThread.await(manager.initialize());
    mainThread.await(manager.create("Alpha", WORLD, 40, SETTINGS, T0));
    mainThread.await(manager.create("Beta", WORLD, 40, SETTINGS, T0));
  }

  @AfterEach
  void close() {
    database.close();
  }

  @Test
  void rejectsUnknownDuplicateAndConcurrentChanges() {
    assertEquals(CourseOperationReason.NOT_FOUND, reason(manager.update("Gamma", c -> c)));
    assertEquals(CourseOperationReason.NOT_FOUND, reason(manager.delete("Gamma")));
    // Names are compared trimmed and case-insensitively, so " ALPHA " collides with the existing
    // Alpha.
    assertEquals(CourseOperationReason.ALREADY_EXISTS, reason(manager.create(" ALPHA ", WORLD, 0, SETTINGS, T0)));

    // Deliberately not awaited, so this change stays in flight; while it is pending, any other
    // create, update or delete is refused with BUSY, even for a different course.
    CompletableFuture<Course> pending = manager.update("Alpha", c -> c.withFailHeight(10, T0));
    assertEquals(CourseOperationReason.BUSY, reason(manager.update("Beta", c -> c.withFailHeight(20, T0))));
    assertEquals(CourseOperationReason.BUSY, reason(manager.delete("Beta")));
    assertEquals(CourseOperationReason.BUSY, reason(manager.create("Gamma", WORLD, 0, SETTINGS, T0)));
    // Awaiting runs the queued work, and Alpha ends with fail height 10 while Beta keeps 40,
    // showing the refused update changed nothing.
    assertEquals(10, mainThread.await(pending).failHeight());
    assertEquals(List.of(10.0, 40.0), manager.courses().stream().map(Course::failHeight).toList());
    // Once the pending change has finished, the same delete that was BUSY goes through.
    assertTrue(mainThread.await(manager.delete("Beta")));
  }

  @Test
  void rejectsTriggerConflicts() {
    mainThread.await(manager.update("Alpha", c -> c.withStart(point(0, 64, 0), T0)));
    // Alpha's start now occupies block 0 64 0 in WORLD, so Beta may not put its finish there.
    assertEquals(CourseOperationReason.TRIGGER_CONFLICT,
        reason(manager.update("Beta", c -> c.withFinish(new BlockPosition(0, 64, 0), T0))));
    // A clash with another trigger of the same course is also reported as TRIGGER_CONFLICT.
    assertEquals(CourseOperationReason.TRIGGER_CONFLICT,
        reason(manager.update("Alpha", c -> c.withFinish(new BlockPosition(0, 64, 0), T0))));
    // Replacing the course with a freshly created one from inside the update function is refused
    // as INVALID_COURSE.
    assertEquals(CourseOperationReason.INVALID_COURSE,
        reason(manager.update("Alpha", c -> Course.create("Alpha", WORLD, 0, SETTINGS, T0))));
    // The refused updates leave Beta without a finish and the index holding only Alpha's start.
    assertEquals(Optional.empty(), manager.findByName("Beta").orElseThrow().finish());
    assertEquals(1, manager.triggerIndex().size());
    // A free block is accepted, so the earlier refusals leave the manager usable.
    mainThread.await(manager.update("Beta", c -> c.withFinish(new BlockPosition(1, 64, 0), T0)));
  }

  @Test
  void indexAndListenersFollowChanges() {
    List<UUID> changed = new ArrayList<>();
    manager.addChangeListener(changed::add);
    // Lower-case lookup finds Alpha, since lookup ignores case.
    UUID alpha = manager.findByName("alpha").orElseThrow().id();
    BlockKey first = BlockKey.of(WORLD, new BlockPosition(0, 64, 0));
    BlockKey moved = BlockKey.of(WORLD, new BlockPosition(9, 64, 0));

    mainThread.await(manager.update("Alpha", c -> c.withStart(point(0, 64, 0), T0)));
    assertEquals(Optional.of(TriggerReference.start(alpha)), manager.triggerIndex().find(first));
    // Moving the start must remove the old key rather than add a second entry.
    mainThread.await(manager.update("Alpha", c -> c.withStart(point(9, 64, 0), T0)));
    assertEquals(Optional.empty(), manager.triggerIndex().find(first));
    assertEquals(Optional.of(TriggerReference.start(alpha)), manager.triggerIndex().find(moved));

    assertTrue(mainThread.await(manager.delete("alpha")));
    assertEquals(Optional.empty(), manager.triggerIndex().find(moved));
    assertEquals(List.of("Beta"), manager.courseNames());
    // The two updates and the delete each notify once with Alpha's id, in order.
    assertEquals(List.of(alpha, alpha, alpha), changed);

    manager.addChangeListener(id -> {
      throw new IllegalStateException("listener failed");
    });
    // A throwing listener makes the delete future fail; join wraps that failure in
    // CompletionException.
    CompletionException failure = assertThrows(CompletionException.class, () -> mainThread.await(manager.delete("Beta")));
    assertEquals("listener failed", failure.getCause().getMessage());
  }

  /**
   * Awaits a future that must fail and returns its reason; a failure of any other type than
   * CourseOperationException fails the assertion.
   */
  private CourseOperationReason reason(CompletableFuture<?> future) {
    CompletionException failure = assertThrows(CompletionException.class, () -> mainThread.await(future));
    return assertInstanceOf(CourseOperationException.class, failure.getCause()).reason();
  }

  // The test thread is the main thread: queued tasks run while a test awaits a future.
  static final class QueuedMainThread implements MainThreadExecutor {
    private final Thread thread = Thread.currentThread();
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();

    @Override
    public boolean isMainThread() {
      return Thread.currentThread() == thread;
    }

    @Override
    public void execute(Runnable task) {
      tasks.add(task);
    }

    <T> T await(CompletableFuture<T> future) {
      // Each pass waits up to 5 s for one queued task and runs it on the calling thread, so a
      // future that never completes fails the test instead of hanging it.
      while (!future.isDone()) {
        Runnable task = assertDoesNotThrow(() -> tasks.poll(5, TimeUnit.SECONDS));
        assertNotNull(task, "no main-thread task within 5 s");
        task.run();
      }
      // The future is done here, so join returns at once or throws its failure as
      // CompletionException.
      return future.join();
    }
  }
}
