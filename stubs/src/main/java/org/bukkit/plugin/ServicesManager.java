// Stand-in for Paper's API: services that plugins offer each other.
package org.bukkit.plugin;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServicesManager {
  private record Registration(Class<?> service, Object provider, Plugin plugin, ServicePriority priority) {}

  private final List<Registration> registrations = new CopyOnWriteArrayList<>();

  public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
    registrations.add(new Registration(service, provider, plugin, priority));
  }

  public void unregisterAll(Plugin plugin) {
    registrations.removeIf(r -> r.plugin() == plugin);
  }

  /** The provider with the highest priority, or null. */
  public <T> T load(Class<T> service) {
    return registrations.stream().filter(r -> r.service() == service)
        .max(Comparator.comparing(Registration::priority)).map(r -> service.cast(r.provider())).orElse(null);
  }
}
