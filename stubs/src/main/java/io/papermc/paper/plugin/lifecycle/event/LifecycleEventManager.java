// Stand-in for Paper's API: keeps a plugin's lifecycle handlers; the stand-in server fires COMMANDS after onEnable.
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import standin.CommandDispatch;

public final class LifecycleEventManager {
  private final CommandDispatch dispatch;
  private final List<LifecycleEventHandler<? super RegistrarEvent<Commands>>> commandHandlers =
    new ArrayList<>();

  public LifecycleEventManager(CommandDispatch dispatch) {
    this.dispatch = Objects.requireNonNull(dispatch, "dispatch");
  }

  @SuppressWarnings("unchecked")
  public <E> void registerEventHandler(LifecycleEventType<E> type,
                                       LifecycleEventHandler<? super E> handler) {
    // Every event type but COMMANDS is refused here, whereas Paper accepts handlers for its other
    // lifecycle events too.
    if (type != LifecycleEvents.COMMANDS) {
      throw new IllegalArgumentException("Unsupported lifecycle event: " + type);
    }
    commandHandlers.add((LifecycleEventHandler<? super RegistrarEvent<Commands>>) handler);
  }

  /** Runs every COMMANDS handler; whatever they register goes into the dispatch. */
  public void fireCommands() {
    RegistrarEvent<Commands> event = new RegistrarEvent<>(new Commands(dispatch));
    for (LifecycleEventHandler<? super RegistrarEvent<Commands>> handler : commandHandlers) {
      handler.run(event);
    }
  }
}
