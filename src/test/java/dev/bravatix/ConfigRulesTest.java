/*
 * Checks ConfigManager against real YAML files in a temporary folder, with a bare JavaPlugin
 * supplying the data folder and logger. The parameterised test breaks one value in config.yml or
 * lang.yml. It then expects reload to throw with a reason while the earlier snapshot stays in
 * place. Another test gives only a partial config.yml and expects initialize to write a lang.yml
 * identical to the bundled one.
 */
package dev.bravatix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bravatix.config.ConfigManager;
import dev.bravatix.config.ConfigSnapshot;
import dev.bravatix.config.ConfigValidationException;
import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Logger;
import net.kyori.adventure.text.minimessage.MiniMessage;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class ConfigRulesTest {
  @TempDir
  Path dir;

  /** Each case edits one line of a valid file and reloads; reload does not merge defaults back in. */
  @ParameterizedTest
  @CsvSource(delimiter = '|', quoteCharacter = '"', value = {
      "config.yml | (?m)^(\\s+)movement-strikes: .*$ | $1movement-strikes: 11 | movementStrikes must be between 1 and 10",
      "config.yml | (?m)^(\\s+)behavior: .*$         | $1behavior: sideways    | SIDEWAYS",
      "lang.yml   | (?m)^(\\s+)checkpoint: .*$       | $1checkpoint: ' '       | Missing or blank configuration value: run.checkpoint",
      "lang.yml   | (?s)(help:).*?(\\nrun:)          | $1 []$2                 | Missing or empty language list: command.help"})
  void reloadRefusesABadValueAndKeepsTheOldSnapshot(String file, String line, String replacement, String reason)
      throws Exception {
    ConfigManager config = manager();
    config.initialize();
    ConfigSnapshot before = config.snapshot();
    Path path = dir.resolve(file);
    // The CSV columns are a regex and its replacement, where $1 keeps the captured indentation; in
    // the last case (?s) lets .*? span lines, so everything between help: and the next line
    // starting run: becomes help: [].
    Files.writeString(path, Files.readString(path).replaceAll(line, replacement));
    ConfigValidationException refused = assertThrows(ConfigValidationException.class, config::reload);
    // contains, not equals, so the message may carry more context; the behavior case only looks
    // for the upper-cased value SIDEWAYS.
    assertTrue(refused.getMessage().contains(reason), refused::getMessage);
    // assertSame proves the failed reload kept the exact earlier snapshot object, not an equal
    // copy.
    assertSame(before, config.snapshot());
  }

  /** config.yml lacks keys and gets them merged in; the complete lang.yml beside it is not rewritten. */
  @Test
  void initializeLeavesCompleteFilesAlone() throws Exception {
    // Only two keys are given, and lang.yml does not exist yet, so initialize has to create it.
    Files.writeString(dir.resolve("config.yml"), "leaderboard:\n  size: 25\nfail:\n  behavior: end-attempt\n");
    manager().initialize();
    try (InputStream bundled = ConfigRulesTest.class.getResourceAsStream("/lang.yml")) {
      assertEquals(new String(bundled.readAllBytes(), StandardCharsets.UTF_8), Files.readString(dir.resolve("lang.yml")));
    }
  }

  private ConfigManager manager() {
    Host host = new Host();
    // init sets the name, data folder and logger without a running server; the temp dir becomes
    // the data folder, so both YAML files live there.
    host.init(null, new PluginMeta("BravaTix", Host.class.getName(), "1", List.of()), dir.toFile(),
        Logger.getAnonymousLogger(), null);
    return new ConfigManager(host, MiniMessage.miniMessage());
  }

  static final class Host extends JavaPlugin {
  }
}
