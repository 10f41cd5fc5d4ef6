// Stand-in for Brigadier: a named node whose token is parsed by an ArgumentType.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

public class ArgumentCommandNode<S, T> extends CommandNode<S> {
  private final ArgumentType<T> type;
  private final SuggestionProvider<S> customSuggestions;

  public ArgumentCommandNode(String name, ArgumentType<T> type,
                             SuggestionProvider<S> customSuggestions, Command<S> command,
                             Predicate<S> requirement) {
    super(name, command, requirement);
    this.type = type;
    this.customSuggestions = customSuggestions;
  }

  @Override
  public void parse(StringReader reader, Map<String, Object> arguments)
      throws CommandSyntaxException {
    // Only the value is stored under the node's name; Brigadier also records the input range it
    // came from.
    arguments.put(getName(), type.parse(reader));
  }

  @Override
  public CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context,
                                                        SuggestionsBuilder builder)
      throws CommandSyntaxException {
    return customSuggestions != null
      ? customSuggestions.getSuggestions(context, builder)
      : type.listSuggestions(context, builder);
  }
}
