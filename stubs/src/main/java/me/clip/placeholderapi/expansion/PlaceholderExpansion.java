// Stand-in for PlaceholderAPI: an expansion answering %identifier_params% placeholders.
package me.clip.placeholderapi.expansion;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {
  private static final Map<String, PlaceholderExpansion> REGISTERED = new ConcurrentHashMap<>();
  private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_\\s]+)_([^%\\s]*)%");

  public abstract String getIdentifier();

  public abstract String getAuthor();

  public abstract String getVersion();

  public boolean persist() {
    return false;
  }

  public String onRequest(OfflinePlayer player, String params) {
    return null;
  }

  /** Registers under the identifier; false when PlaceholderAPI is off or the identifier is taken. */
  public boolean register() {
    return Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")
        && REGISTERED.putIfAbsent(getIdentifier().toLowerCase(Locale.ROOT), this) == null;
  }

  public boolean unregister() {
    return REGISTERED.remove(getIdentifier().toLowerCase(Locale.ROOT), this);
  }

  /** Stand-in only: replaces each known placeholder in text; unknown ones stay as they are. */
  public static String setPlaceholders(OfflinePlayer player, String text) {
    Matcher matcher = PLACEHOLDER.matcher(text);
    StringBuilder out = new StringBuilder();
    while (matcher.find()) {
      PlaceholderExpansion expansion = REGISTERED.get(matcher.group(1).toLowerCase(Locale.ROOT));
      String value = expansion == null ? null : expansion.onRequest(player, matcher.group(2));
      matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? matcher.group() : value));
    }
    return matcher.appendTail(out).toString();
  }

  /** Stand-in only: forgets every expansion (PlaceholderAPI starting afresh). */
  public static void reset() {
    REGISTERED.clear();
  }
}
