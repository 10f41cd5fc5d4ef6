// Stand-in for Brigadier: one node of a command tree, with its children, requirement and command.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

public abstract class CommandNode<S> {
  private final String name;
  private final Predicate<S> requirement;
  private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
  private Command<S> command;

  protected CommandNode(String name, Command<S> command, Predicate<S> requirement) {
    this.name = name;
    this.command = command;
    this.requirement = requirement;
  }

  public String getName() {
    return name;
  }

  public Command<S> getCommand() {
    return command;
  }

  public boolean canUse(S source) {
    return requirement.test(source);
  }

  public Collection<CommandNode<S>> getChildren() {
    return Collections.unmodifiableCollection(children.values());
  }

  /** A child with a name already present is merged into the existing one. */
  public void addChild(CommandNode<S> child) {
    CommandNode<S> existing = children.get(child.getName());
    if (existing == null) {
      children.put(child.getName(), child);
      return;
    }
    if (child.command != null) {
      existing.command = child.command;
    }
    for (CommandNode<S> grandchild : child.getChildren()) {
      existing.addChild(grandchild);
    }
  }

  /**
   * Consumes this node's token at the reader's cursor and records any parsed value in arguments;
   * throws if the input there does not match this node.
   */
  public abstract void parse(StringReader reader, Map<String, Object> arguments)
    throws CommandSyntaxException;

  /** Suggestions for the token that the builder starts at. */
  public abstract CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context,
                                                                 SuggestionsBuilder builder)
    throws CommandSyntaxException;
}
