// Stand-in for Paper's API: a namespace:key identifier.
package org.bukkit;

import java.util.regex.Pattern;

public record NamespacedKey(String namespace, String key) {
  private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9._-]+");
  private static final Pattern KEY = Pattern.compile("[a-z0-9/._-]+");

  public NamespacedKey {
    if (!NAMESPACE.matcher(namespace).matches() || !KEY.matcher(key).matches()) {
      throw new IllegalArgumentException("Invalid key " + namespace + ":" + key);
    }
  }

  public static NamespacedKey minecraft(String key) {
    return new NamespacedKey("minecraft", key);
  }

  /** Returns null for an invalid string; a missing namespace means minecraft. */
  public static NamespacedKey fromString(String value) {
    // Null or empty input gives null here, where Bukkit's fromString throws
    // IllegalArgumentException.
    if (value == null || value.isEmpty()) {
      return null;
    }
    int colon = value.indexOf(':');
    String namespace = colon < 0 ? "minecraft" : colon == 0 ? "minecraft" : value.substring(0, colon);
    String key = value.substring(colon + 1);
    return NAMESPACE.matcher(namespace).matches() && KEY.matcher(key).matches() ? new NamespacedKey(namespace, key) : null;
  }

  public String getKey() {
    return key;
  }

  @Override
  public String toString() {
    return namespace + ":" + key;
  }
}
