// Stand-in for Paper's API: who sends a command and receives messages (the console or a player).
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {
  void sendMessage(Component message);

  boolean hasPermission(String permission);

  String getName();
}
