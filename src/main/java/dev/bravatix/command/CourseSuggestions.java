/*
 * Builds tab-completion providers for command arguments: one offers current course names, the
 * other a fixed list of values. Both match by case-insensitive prefix against what has been typed
 * so far. Course names with characters not allowed in an unquoted Brigadier string are offered in
 * quotes, with backslashes and quotes escaped, so a chosen suggestion still parses as one
 * argument.
 */
package dev.bravatix.command;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import dev.bravatix.course.CourseManager;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

/** Command argument suggestions for course names and fixed values. */
public final class CourseSuggestions {

  private final CourseManager courses;

  public CourseSuggestions(CourseManager courses) {
    this.courses = Objects.requireNonNull(courses, "courses");
  }

  public SuggestionProvider<CommandSourceStack> courseNames() {
    return (context, builder) -> {
      String remaining = builder.getRemainingLowerCase();
      // Names are read again on each request, so new or deleted courses show up without rebuilding
      // the provider.
      for (String course : courses.courseNames()) {
        String suggestion = escapeIfRequired(course);
        // A name matches on its raw text, ignoring a typed leading quote, or on its quoted form.
        // Typing my offers "my course" in quotes.
        if (course.toLowerCase(Locale.ROOT).startsWith(unquote(remaining))
            || suggestion.toLowerCase(Locale.ROOT).startsWith(remaining)) {
          builder.suggest(suggestion);
        }
      }
      return builder.buildFuture();
    };
  }

  public static SuggestionProvider<CommandSourceStack> values(List<String> values) {
    // The list is copied once, when the provider is built.
    List<String> copy = List.copyOf(values);
    return (context, builder) -> {
      String remaining = builder.getRemainingLowerCase();
      for (String value : copy) {
        if (value.toLowerCase(Locale.ROOT).startsWith(remaining)) {
          builder.suggest(value);
        }
      }
      return builder.buildFuture();
    };
  }

  private static String escapeIfRequired(String value) {
    if (value.chars().allMatch(character -> StringReader.isAllowedInUnquotedString((char) character))) {
      return value;
    }
    return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }

  private static String unquote(String value) {
    return value.startsWith("\"") ? value.substring(1) : value;
  }
}
