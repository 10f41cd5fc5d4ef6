// Stand-in for Brigadier: a node matched by its exact name.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
  public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
    super(literal, command, requirement);
  }

  @Override
  public void parse(StringReader reader, Map<String, Object> arguments)
      throws CommandSyntaxException {
    int start = reader.getCursor();
    String token = reader.readToken();
    if (!token.equals(getName())) {
      reader.setCursor(start);
      // Brigadier's message for this case names the literal it expected; this stub's message does
      // not.
      throw new CommandSyntaxException("No subcommand matches this word", start);
    }
  }

  @Override
  public CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context,
                                                        SuggestionsBuilder builder) {
    if (getName().toLowerCase(Locale.ROOT).startsWith(builder.getRemainingLowerCase())) {
      builder.suggest(getName());
    }
    return builder.buildFuture();
  }
}
