// Stand-in for Paper's API: identifies a lifecycle event whose handlers receive an E.
package io.papermc.paper.plugin.lifecycle.event.types;

public final class LifecycleEventType<E> {
  private final String name;

  LifecycleEventType(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    return name;
  }
}
