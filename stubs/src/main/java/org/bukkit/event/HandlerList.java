// Stand-in for Paper's API: the registered handlers of one event type.
package org.bukkit.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.plugin.Plugin;

public class HandlerList {
  private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();
  private static final Map<Class<?>, HandlerList> BY_CLASS = new ConcurrentHashMap<>();
  private final List<Registered> handlers = new CopyOnWriteArrayList<>();

  public HandlerList() {
    ALL.add(this);
  }

  public record Registered(Listener listener, Plugin plugin, Method method, EventPriority priority, boolean ignoreCancelled) {
    public void call(Event event) throws Throwable {
      if (ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) {
        return;
      }
      try {
        method.invoke(listener, event);
      } catch (InvocationTargetException e) {
        // A handler's own exception is rethrown as is here, where Bukkit wraps it in an
        // EventException.
        throw e.getCause();
      }
    }
  }

  static HandlerList forClass(Class<?> type) {
    return BY_CLASS.computeIfAbsent(type, t -> new HandlerList());
  }

  /** The list an event class declares through a static getHandlerList(), or its shared one. */
  public static HandlerList of(Class<? extends Event> type) {
    for (Class<?> c = type; c != null && c != Event.class; c = c.getSuperclass()) {
      try {
        Method m = c.getDeclaredMethod("getHandlerList");
        m.setAccessible(true);
        return (HandlerList) m.invoke(null);
      } catch (NoSuchMethodException ignored) {
        // look further up
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
    }
    // An event class with no static getHandlerList gets a shared list here, where Bukkit refuses
    // to register a listener for it.
    return forClass(type);
  }

  public void register(Registered handler) {
    handlers.add(handler);
    handlers.sort(Comparator.comparing(Registered::priority));
  }

  public List<Registered> getRegisteredListeners() {
    return List.copyOf(handlers);
  }

  public void unregister(Listener listener) {
    handlers.removeIf(h -> h.listener() == listener);
  }

  public static void unregisterAll(Listener listener) {
    ALL.forEach(list -> list.unregister(listener));
  }

  public static void unregisterAll(Plugin plugin) {
    ALL.forEach(list -> list.handlers.removeIf(h -> h.plugin() == plugin));
  }

  public static void unregisterAll() {
    ALL.forEach(list -> list.handlers.clear());
  }
}
