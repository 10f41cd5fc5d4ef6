// Stand-in for Paper's API: who is running a Brigadier command.
package io.papermc.paper.command.brigadier;

import java.util.Objects;

import org.bukkit.command.CommandSender;

public final class CommandSourceStack {
  private final CommandSender sender;

  public CommandSourceStack(CommandSender sender) {
    this.sender = Objects.requireNonNull(sender, "sender");
  }

  public CommandSender getSender() {
    return sender;
  }
}
