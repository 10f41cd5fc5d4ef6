// Stand-in for Paper's API: nested configuration values addressed by '.'-separated paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Values live in nested maps owned by the root; a section is a view on one of those maps. Reads
 * that find nothing fall back to the root's defaults (see setDefaults); contains and getKeys look
 * at stored values only.
 */
public class ConfigurationSection {
  private final ConfigurationSection root;
  private final String path;
  private final Map<String, Object> map;
  private ConfigurationSection defaults;

  protected ConfigurationSection() {
    this.root = this;
    this.path = "";
    this.map = new LinkedHashMap<>();
  }

  private ConfigurationSection(ConfigurationSection root, String path, Map<String, Object> map) {
    this.root = root;
    this.path = path;
    this.map = map;
  }

  public void setDefaults(ConfigurationSection defaults) {
    root.defaults = defaults;
  }

  /** Direct child keys, or with deep every path below this section (sections included). */
  public Set<String> getKeys(boolean deep) {
    Set<String> keys = new LinkedHashSet<>();
    addKeys(map, "", deep, keys);
    return keys;
  }

  public boolean contains(String path) {
    return find(path) != null;
  }

  public boolean isConfigurationSection(String path) {
    return get(path) instanceof ConfigurationSection;
  }

  public Object get(String path) {
    return get(path, null);
  }

  public Object get(String path, Object def) {
    Object value = find(path);
    if (value == null && root.defaults != null && root.defaults != this) {
      value = root.defaults.get(fullPath(path));
    }
    return value == null ? def : value;
  }

  public String getString(String path) {
    return getString(path, null);
  }

  public String getString(String path, String def) {
    Object value = get(path);
    return isScalar(value) ? String.valueOf(value) : def;
  }

  public int getInt(String path, int def) {
    return get(path) instanceof Number number ? number.intValue() : def;
  }

  public double getDouble(String path, double def) {
    return get(path) instanceof Number number ? number.doubleValue() : def;
  }

  public boolean getBoolean(String path, boolean def) {
    return get(path) instanceof Boolean bool ? bool : def;
  }

  /** The scalar entries of a list, as strings; empty if the path is missing or not a list. */
  public List<String> getStringList(String path) {
    List<String> result = new ArrayList<>();
    if (get(path) instanceof List<?> list) {
      for (Object element : list) {
        if (isScalar(element)) {
          result.add(String.valueOf(element));
        }
      }
    }
    return result;
  }

  /** The live value map of this section, for loading and saving. */
  protected Map<String, Object> values() {
    return map;
  }

  /** Replaces every value with the contents of a parsed YAML map (keys turned into strings). */
  protected void replaceValues(Map<?, ?> values) {
    map.clear();
    map.putAll(copy(values));
  }

  /** Adds every default value whose path is not stored here; stored values win. */
  protected void copyMissingDefaults() {
    if (root.defaults != null) {
      copyMissing(root.defaults.map, map);
    }
  }

  @SuppressWarnings("unchecked")
  private Object find(String path) {
    if (path.isEmpty()) {
      return this;
    }
    String[] parts = path.split("\\.");
    Map<String, Object> current = map;
    for (int i = 0; i < parts.length - 1; i++) {
      if (!(current.get(parts[i]) instanceof Map<?, ?> next)) {
        return null;
      }
      current = (Map<String, Object>) next;
    }
    Object value = current.get(parts[parts.length - 1]);
    if (value instanceof Map<?, ?> nested) {
      return new ConfigurationSection(root, fullPath(path), (Map<String, Object>) nested);
    }
    return value;
  }

  private String fullPath(String relative) {
    return path.isEmpty() ? relative : path + "." + relative;
  }

  private static boolean isScalar(Object value) {
    return value instanceof String || value instanceof Number || value instanceof Boolean
      || value instanceof Character;
  }

  private static void addKeys(Map<String, Object> values, String prefix, boolean deep,
                              Set<String> keys) {
    for (Map.Entry<String, Object> entry : values.entrySet()) {
      String key = prefix + entry.getKey();
      keys.add(key);
      if (deep && entry.getValue() instanceof Map<?, ?>) {
        @SuppressWarnings("unchecked")
        Map<String, Object> nested = (Map<String, Object>) entry.getValue();
        addKeys(nested, key + ".", true, keys);
      }
    }
  }

  @SuppressWarnings("unchecked")
  private static void copyMissing(Map<String, Object> from, Map<String, Object> into) {
    for (Map.Entry<String, Object> entry : from.entrySet()) {
      Object existing = into.get(entry.getKey());
      if (existing == null) {
        Object value = entry.getValue();
        into.put(entry.getKey(), value instanceof Map<?, ?> nested ? copy(nested) : value);
      } else if (existing instanceof Map<?, ?> && entry.getValue() instanceof Map<?, ?>) {
        copyMissing((Map<String, Object>) entry.getValue(), (Map<String, Object>) existing);
      }
    }
  }

  private static Map<String, Object> copy(Map<?, ?> values) {
    Map<String, Object> result = new LinkedHashMap<>();
    for (Map.Entry<?, ?> entry : values.entrySet()) {
      Object value = entry.getValue();
      result.put(String.valueOf(entry.getKey()),
        value instanceof Map<?, ?> nested ? copy(nested) : value);
    }
    return result;
  }
}
