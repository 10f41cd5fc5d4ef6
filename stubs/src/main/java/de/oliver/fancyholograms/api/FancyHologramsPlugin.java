// Stand-in for FancyHolograms: the API entry point, giving the hologram manager.
package de.oliver.fancyholograms.api;

public final class FancyHologramsPlugin {
  private static volatile FancyHologramsPlugin instance;
  private final HologramManager manager = new HologramManager();

  public static FancyHologramsPlugin get() {
    return instance;
  }

  public HologramManager getHologramManager() {
    return manager;
  }

  /** Stand-in only: starts afresh with no holograms (enabled) or none at all (disabled). */
  public static void reset(boolean enabled) {
    instance = enabled ? new FancyHologramsPlugin() : null;
  }
}
