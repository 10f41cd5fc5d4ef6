/*
 * Checks the order SqliteLeaderboardRepository gives: fastest time first, equal times by earlier
 * achievement, then by lower player id. Ranks start at 1; findTop returns at most the requested
 * count, findRank gives a player's position or empty, and a limit of 0 is refused.
 */
package dev.bravatix.database.repository;

import static dev.bravatix.database.repository.SqliteRecordRepositoryTest.open;
import static dev.bravatix.database.repository.SqliteRecordRepositoryTest.record;
import static dev.bravatix.database.repository.SqliteRecordRepositoryTest.saveCourse;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.bravatix.database.DatabaseManager;
import dev.bravatix.record.LeaderboardEntry;

import java.nio.file.Path;
import java.util.List;
import java.util.OptionalInt;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SqliteLeaderboardRepositoryTest {
  @TempDir
  Path dir;

  @Test
  void tiesGoToEarlierTimeThenPlayerId() {
    try (DatabaseManager database = open(dir)) {
      UUID course = saveCourse(database).id();
      SqliteRecordRepository records = new SqliteRecordRepository(database);
      SqliteLeaderboardRepository leaderboards = new SqliteLeaderboardRepository(database);
      // Fixed ids make the last tiebreak predictable: lowId sorts before highId.
      UUID late = UUID.fromString("00000000-0000-0000-0000-000000000001");
      UUID lowId = UUID.fromString("00000000-0000-0000-0000-000000000002");
      UUID highId = UUID.fromString("00000000-0000-0000-0000-000000000003");
      UUID fastest = UUID.fromString("00000000-0000-0000-0000-000000000004");
      // Three players share 10 000 ms; high and low both at time 100, late at 500. Inserting high
      // before low shows the order comes from the id, not from insertion.
      records.saveIfBetter(record(course, highId, "high", 10_000, 100)).join();
      records.saveIfBetter(record(course, late, "late", 10_000, 500)).join();
      records.saveIfBetter(record(course, lowId, "low", 10_000, 100)).join();
      records.saveIfBetter(record(course, fastest, "fast", 9_000, 900)).join();

      List<LeaderboardEntry> top = leaderboards.findTop(course, 10).join();
      // fast leads with 9 000 ms; among the ties, low and high (achieved at 100) beat late (500),
      // and low's smaller id puts it before high.
      assertEquals(List.of("fast", "low", "high", "late"), top.stream().map(e -> e.record().playerName()).toList());
      assertEquals(List.of(1, 2, 3, 4), top.stream().map(LeaderboardEntry::rank).toList());
      assertEquals(List.of(fastest, lowId), leaderboards.findTop(course, 2).join().stream()
          .map(e -> e.record().playerId()).toList());
      assertEquals(OptionalInt.of(3), leaderboards.findRank(course, highId).join());
      assertEquals(OptionalInt.empty(), leaderboards.findRank(course, UUID.randomUUID()).join());
      // Thrown by the call itself, before any future is returned.
      assertThrows(IllegalArgumentException.class, () -> leaderboards.findTop(course, 0));
    }
  }
}
