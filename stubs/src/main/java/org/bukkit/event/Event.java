// Stand-in for Paper's API: base of all events.
package org.bukkit.event;

public abstract class Event {
  /** Events without their own list share one list per class. */
  public HandlerList getHandlers() {
    return HandlerList.forClass(getClass());
  }

  public String getEventName() {
    return getClass().getSimpleName();
  }
}
