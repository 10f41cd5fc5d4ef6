// Stand-in for Paper's API: builder shortcuts for command trees, and the registrar given to COMMANDS handlers.
package io.papermc.paper.command.brigadier;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.Collection;
import java.util.Objects;

import standin.CommandDispatch;

public final class Commands {
  private final CommandDispatch dispatch;

  public Commands(CommandDispatch dispatch) {
    this.dispatch = Objects.requireNonNull(dispatch, "dispatch");
  }

  public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
    return LiteralArgumentBuilder.literal(name);
  }

  public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name,
                                                                            ArgumentType<T> type) {
    return RequiredArgumentBuilder.argument(name, type);
  }

  /**
   * Returns nothing here, while Paper's register gives back the set of labels it actually
   * registered.
   */
  public void register(LiteralCommandNode<CommandSourceStack> node, String description,
                       Collection<String> aliases) {
    dispatch.register(node, description, aliases);
  }
}
