// Stand-in for Paper's API: a configuration read from and written to YAML with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends ConfigurationSection {
  private static final Logger LOGGER = Logger.getLogger(YamlConfiguration.class.getName());
  private final Options options = new Options();

  public YamlConfiguration() {
    super();
  }

  public static YamlConfiguration loadConfiguration(Reader reader) {
    YamlConfiguration config = new YamlConfiguration();
    try {
      config.load(reader);
    } catch (IOException | InvalidConfigurationException exception) {
      LOGGER.log(Level.WARNING, "Cannot load configuration from reader", exception);
    }
    return config;
  }

  public void load(File file) throws IOException, InvalidConfigurationException {
    if (!file.isFile()) {
      throw new FileNotFoundException(file.getPath());
    }
    try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
      load(reader);
    }
  }

  public void load(Reader reader) throws IOException, InvalidConfigurationException {
    StringWriter contents = new StringWriter();
    reader.transferTo(contents);
    loadFromString(contents.toString());
  }

  /** Replaces all values with the parsed text; malformed YAML or a non-map top level throws. */
  public void loadFromString(String contents) throws InvalidConfigurationException {
    // SnakeYAML's default limits on input size and aliases stay in place here, where Bukkit raises
    // both to Integer.MAX_VALUE.
    LoaderOptions loaderOptions = new LoaderOptions();
    loaderOptions.setAllowDuplicateKeys(false);
    Object parsed;
    try {
      parsed = new Yaml(new SafeConstructor(loaderOptions)).load(contents);
    } catch (YAMLException exception) {
      throw new InvalidConfigurationException("Invalid YAML: " + exception.getMessage(), exception);
    }
    if (parsed != null && !(parsed instanceof Map<?, ?>)) {
      throw new InvalidConfigurationException("The top level of the YAML is not a map of keys");
    }
    replaceValues(parsed == null ? Map.of() : (Map<?, ?>) parsed);
  }

  public String saveToString() {
    if (options.copyDefaults()) {
      copyMissingDefaults();
    }
    if (values().isEmpty()) {
      return "";
    }
    DumperOptions dumperOptions = new DumperOptions();
    dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
    dumperOptions.setIndent(2);
    dumperOptions.setAllowUnicode(true);
    dumperOptions.setSplitLines(false);
    // Comments in a loaded file are dropped on load, so saving it writes none back, unlike Paper,
    // which keeps them by default.
    return new Yaml(dumperOptions).dump(values());
  }

  public void save(File file) throws IOException {
    File parent = file.getAbsoluteFile().getParentFile();
    if (parent != null) {
      Files.createDirectories(parent.toPath());
    }
    Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
  }

  public Options options() {
    return options;
  }

  /** With copyDefaults on, saving also writes every default value missing from this file. */
  public static final class Options {
    private boolean copyDefaults;

    public Options copyDefaults(boolean value) {
      this.copyDefaults = value;
      return this;
    }

    public boolean copyDefaults() {
      return copyDefaults;
    }
  }
}
