// Stand-in for Brigadier: collects suggestions for the token that starts at `start`.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public final class SuggestionsBuilder {
  private final String input;
  private final int start;
  private final List<String> result = new ArrayList<>();

  public SuggestionsBuilder(String input, int start) {
    this.input = input;
    this.start = start;
  }

  public String getRemainingLowerCase() {
    return input.substring(start).toLowerCase(Locale.ROOT);
  }

  /**
   * Brigadier skips a text equal to what is already typed; this stub still adds it and drops
   * repeats instead.
   */
  public SuggestionsBuilder suggest(String text) {
    if (!result.contains(text)) {
      result.add(text);
    }
    return this;
  }

  public Suggestions build() {
    return new Suggestions(result);
  }

  public CompletableFuture<Suggestions> buildFuture() {
    return CompletableFuture.completedFuture(build());
  }
}
