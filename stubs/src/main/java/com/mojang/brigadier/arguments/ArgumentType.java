// Stand-in for Brigadier: parses one typed argument value from the input.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.concurrent.CompletableFuture;

public interface ArgumentType<T> {
  /** Reads the value at the reader's cursor and leaves the cursor just after it. */
  T parse(StringReader reader) throws CommandSyntaxException;

  /** Suggestions used when the argument node has no suggests() provider. */
  default <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context,
                                                             SuggestionsBuilder builder) {
    return builder.buildFuture();
  }
}
