// Stand-in for Paper's API: the lifecycle events a plugin can handle (only command registration here).
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.RegistrarEvent;

public final class LifecycleEvents {
  public static final LifecycleEventType<RegistrarEvent<Commands>> COMMANDS =
    new LifecycleEventType<>("commands");

  private LifecycleEvents() {
  }
}
