/*
 * Checks the plugin lifecycle on a real data folder: enabling creates config.yml and lang.yml,
 * courses and times survive a restart, user-edited files get missing defaults merged back in, a
 * bad config stops the plugin, and reload applies good files but keeps the old ones when a new
 * file is broken. The data helper resolves a file in the plugin folder under the temporary
 * directory.
 */
package dev.bravatix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class ServerSetupTest {
  @TempDir
  Path dir;

  private Path data(String file) {
    return dir.resolve("plugins/BravaTix").resolve(file);
  }

  @Test
  void enablesKeepsDataOverRestartAndMergesDefaults() throws IOException {
    try (TestServer server = TestServer.start(dir)) {
      String version = server.plugin().getPluginMeta().getVersion();
      server.expect("[console] [BravaTix] BravaTix " + version + " is enabled with 0 courses and 0 triggers.");
      assertTrue(Files.isRegularFile(data("config.yml")) && Files.isRegularFile(data("lang.yml")));
      server.buildCourse("Demo").startRun("bob").walkToFinish("bob");
      server.expect("[chat bob] [BravaTix] Your first time is");
      // The server is closed inside the block so its shutdown message can still be checked.
      server.close();
      server.expect("[console] [BravaTix] BravaTix is disabled.");
    }
    // Both files are cut down to one setting each; the restart must use the new prefix and add the
    // missing keys back.
    Files.writeString(data("lang.yml"), "prefix: '[Mine]'\n");
    Files.writeString(data("config.yml"), "fail:\n  default-offset: 3.0\n");
    try (TestServer server = TestServer.start(dir)) {
      // Demo is loaded back from the saved data along with its 3 triggers.
      server.expect("[console] [Mine] BravaTix " + server.plugin().getPluginMeta().getVersion()
          + " is enabled with 1 courses and 3 triggers.");
      server.run("pk list", "pk top Demo");
      server.expect("[console] - Demo is in world with 1 checkpoints and is ready.");
      server.expect("[console] #1 bob finished in");
      String config = Files.readString(data("config.yml"));
      // The file keeps the user value and gains the default size: 10.
      assertTrue(config.contains("default-offset: 3.0") && config.contains("size: 10"), config);
      assertTrue(Files.readString(data("lang.yml")).contains("not-ready:"));
    }
  }

  @ParameterizedTest
  @ValueSource(strings = {"leaderboard:\n  size: -5\n", "leaderboard: [unclosed\n"})
  void badConfigStopsPlugin(String config) throws IOException {
    Files.createDirectories(data(""));
    Files.writeString(data("config.yml"), config);
    try (TestServer server = TestServer.start(dir)) {
      server.expect("[log SEVERE] BravaTix could not start safely.");
      server.run("pk list");
      // After a failed start the command is not registered at all.
      server.expect("[console] Unknown command: pk");
      assertTrue(server.since(0).stream().noneMatch(line -> line.contains("is enabled")));
    }
  }

  @Test
  void reloadAppliesValidFilesAndRefusesBrokenOnes() throws IOException {
    try (TestServer server = TestServer.start(dir)) {
      String lang = Files.readString(data("lang.yml"));
      // Two messages are changed so the reload can be seen in the output.
      Files.writeString(data("lang.yml"), lang.replace("The configuration and messages were reloaded.", "Reloaded!")
          .replace("No courses have been created yet.", "Nothing here."));
      server.run("pk reload");
      server.expect("[console] [BravaTix] Reloaded!");
      // Broken YAML: the reload must be rejected, and the "Nothing here." reply afterwards shows
      // the messages from the first reload are still in use.
      Files.writeString(data("lang.yml"), "prefix: [unclosed\n");
      server.run("parkour reload");
      server.expect("[log WARNING] Configuration reload rejected.");
      server.expect("[console] [BravaTix] The reload failed, so the previous configuration is still in use.");
      server.run("pk list");
      server.expect("[console] [BravaTix] Nothing here.");
    }
  }
}
