// Stand-in for Paper's API: code run when a lifecycle event fires.
package io.papermc.paper.plugin.lifecycle.event;

@FunctionalInterface
public interface LifecycleEventHandler<E> {
  void run(E event);
}
