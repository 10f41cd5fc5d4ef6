// Stand-in for Paper's API: a lifecycle event that hands its handler a registrar to register things with.
package io.papermc.paper.plugin.lifecycle.event;

public final class RegistrarEvent<R> {
  private final R registrar;

  public RegistrarEvent(R registrar) {
    this.registrar = registrar;
  }

  public R registrar() {
    return registrar;
  }
}
