// Stand-in for Paper's API: the plugin list and the event bus.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Server;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
  private final Server server;
  private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();

  public PluginManager(Server server) {
    this.server = server;
  }

  public void addPlugin(Plugin plugin) {
    plugins.put(plugin.getName(), plugin);
  }

  public Plugin getPlugin(String name) {
    return plugins.get(name);
  }

  public boolean isPluginEnabled(String name) {
    Plugin plugin = plugins.get(name);
    return plugin != null && plugin.isEnabled();
  }

  public void enablePlugin(Plugin plugin) {
    if (plugin instanceof JavaPlugin javaPlugin) {
      javaPlugin.setEnabled(true);
    }
  }

  /** Calls onDisable, then drops the plugin's listeners, tasks and services. */
  public void disablePlugin(Plugin plugin) {
    if (plugin instanceof JavaPlugin javaPlugin && plugin.isEnabled()) {
      try {
        javaPlugin.setEnabled(false);
      } catch (Throwable failure) {
        server.print("[error] Error disabling " + plugin.getName() + ": " + failure);
        failure.printStackTrace();
      }
      HandlerList.unregisterAll(plugin);
      server.getScheduler().cancelTasks(plugin);
      server.getServicesManager().unregisterAll(plugin);
    }
  }

  public void registerEvents(Listener listener, Plugin plugin) {
    if (!plugin.isEnabled()) {
      // Bukkit throws IllegalPluginAccessException for a disabled plugin; this stub throws
      // IllegalStateException.
      throw new IllegalStateException(plugin.getName() + " is disabled and cannot add listener " + listener);
    }
    Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
    methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
    for (Method method : methods) {
      EventHandler handler = method.getAnnotation(EventHandler.class);
      if (handler == null || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
        continue;
      }
      method.setAccessible(true);
      HandlerList.of(method.getParameterTypes()[0].asSubclass(Event.class)).register(
          new HandlerList.Registered(listener, plugin, method, handler.priority(), handler.ignoreCancelled()));
    }
  }

  /** Runs the handlers in priority order; a handler's exception is reported and the others still run. */
  public void callEvent(Event event) {
    // Paper rejects only synchronous events fired off the main thread; this stub rejects every
    // event fired off the server thread.
    if (!server.isPrimaryThread()) {
      throw new IllegalStateException(event.getEventName() + " was fired off the server thread");
    }
    // Events outside the org.bukkit packages are echoed to the output, which Bukkit does not do.
    if (!event.getClass().getName().startsWith("org.bukkit.")) {
      server.print("[event] " + event.getClass().getSimpleName());
    }
    for (HandlerList.Registered handler : event.getHandlers().getRegisteredListeners()) {
      if (!handler.plugin().isEnabled()) {
        continue;
      }
      try {
        handler.call(event);
      } catch (Throwable failure) {
        server.print("[error] " + handler.plugin().getName() + " failed while handling " + event.getEventName()
            + ": " + failure);
        failure.printStackTrace();
      }
    }
  }
}
