package dev.bravatix;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import dev.bravatix.api.BravaTixApi;
import dev.bravatix.api.model.ParkourRunView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import standin.StandInServer;

/**
 * BravaTixPlugin on the stand-in Paper server, driven by console lines. Output is read from a
 * cursor: expect() waits for a later line containing the text and moves the cursor past it.
 */
final class TestServer implements AutoCloseable {
  static final long TIMEOUT_MS = 5_000;

  private final StandInServer server;
  private int cursor;

  private TestServer(StandInServer server) {
    this.server = server;
  }

  /** Starts and waits until the plugin has finished enabling (or failed to). */
  static TestServer start(Path runDir, String... standInPlugins) {
    TestServer test = new TestServer(StandInServer.start(runDir, BravaTixPlugin.class, List.of(standInPlugins)));
    test.server.await(() -> test.server.output().stream()
        .anyMatch(line -> line.contains("is enabled") || line.contains("could not start")), TIMEOUT_MS);
    return test;
  }

  /** Writes a file into the plugin's data folder before the server starts. */
  static Path writeData(Path runDir, String file, String text) throws IOException {
    Path path = Files.createDirectories(runDir.resolve("plugins/BravaTix")).resolve(file);
    return Files.writeString(path, text);
  }

  StandInServer server() {
    return server;
  }

  BravaTixPlugin plugin() {
    return (BravaTixPlugin) server.plugin();
  }

  TestServer run(String... lines) {
    for (String line : lines) {
      server.console(line);
    }
    return this;
  }

  /** Waits for a line after the cursor that contains the text, and returns it. */
  String expect(String text) {
    String[] found = new String[1];
    boolean seen = server.await(() -> {
      List<String> output = server.output();
      for (int index = cursor; index < output.size(); index++) {
        if (output.get(index).contains(text)) {
          found[0] = output.get(index);
          cursor = index + 1;
          return true;
        }
      }
      return false;
    }, TIMEOUT_MS);
    if (!seen) {
      fail("No line with '" + text + "' after:\n" + String.join("\n", since(Math.max(0, cursor - 5))));
    }
    return found[0];
  }

  /** Runs the line and waits until each text shows up after it, in any order. */
  TestServer runExpecting(String line, String... texts) {
    int from = server.output().size();
    run(line);
    assertTrue(server.await(() -> Arrays.stream(texts)
        .allMatch(text -> since(from).stream().anyMatch(out -> out.contains(text))), TIMEOUT_MS),
        () -> "Missing " + Arrays.toString(texts) + " in:\n" + String.join("\n", since(from)));
    skip();
    return this;
  }

  /** The player's run as the BravaTixApi service reports it, or null. */
  ParkourRunView activeRun(String player) {
    return server.call(() -> Bukkit.getServicesManager().load(BravaTixApi.class)
        .activeRun(Player.offlineId(player))).orElse(null);
  }

  /** Checks, after the server settled for a moment, that no line after the cursor contains the text. */
  void expectNone(String text) {
    settle();
    assertTrue(since(cursor).stream().noneMatch(line -> line.contains(text)),
        () -> "Unexpected '" + text + "' in:\n" + String.join("\n", since(cursor)));
  }

  /** Lets queued database work and scheduled tasks finish. */
  void settle() {
    server.console("wait 300");
  }

  List<String> since(int from) {
    List<String> output = server.output();
    return output.subList(Math.min(from, output.size()), output.size());
  }

  /** Moves the cursor to the end of the output. */
  void skip() {
    cursor = server.output().size();
  }

  /**
   * Builds course `name` with op `alice`: start plate at 0 64 0, checkpoint 1 at 0 64 5 and the
   * finish at 0 64 10.
   */
  TestServer buildCourse(String name) {
    placePlates();
    run("join alice op", "as alice pk create " + name);
    expect("was created");
    run("move alice 0.5 64 0.5", "as alice pk setstart " + name);
    expect("start of " + name);
    run("move alice 0.5 64 5.5", "as alice pk checkpoint add " + name);
    expect("Checkpoint 1 of " + name);
    run("move alice 0.5 64 10.5", "as alice pk setfinish " + name);
    expect("finish of " + name);
    run("move alice 3.5 64 -3.5");
    return this;
  }

  /** The plates of buildCourse; blocks are not kept between starts. */
  TestServer placePlates() {
    return run("setblock 0 64 0 stone_pressure_plate", "setblock 0 64 5 oak_pressure_plate",
        "setblock 0 64 10 stone_pressure_plate");
  }

  /** Joins `player` off the course and steps onto the start plate. */
  TestServer startRun(String player) {
    run("join " + player);
    return stepOnStart(player);
  }

  /** Steps an online player off and back onto the start plate. */
  TestServer stepOnStart(String player) {
    return run("move " + player + " 0.5 64 -1.5", "move " + player + " 0.5 64 0.5");
  }

  /** Walks from the start plate onto the checkpoint in small steps. */
  TestServer walkToCheckpoint(String player) {
    return run("move " + player + " 0.5 64 2.5", "move " + player + " 0.5 64 4", "move " + player + " 0.5 64 5.5");
  }

  /** Walks from the start plate over the checkpoint to the finish in small steps. */
  TestServer walkToFinish(String player) {
    return walkToCheckpoint(player).run("move " + player + " 0.5 64 7.5", "move " + player + " 0.5 64 9",
        "move " + player + " 0.5 64 10.5");
  }

  @Override
  public void close() {
    server.stop();
  }
}
