/*
 * Checks how hologram provider selection recovers when a provider plugin is present but unusable.
 * One test registers a DecentHolograms plugin whose class loader cannot reach the DecentHolograms
 * API. It expects a rebuild to fall back to no provider and report the class that failed. The
 * other adds a FancyHolograms plugin whose manager throws on create. It expects the live
 * leaderboard hologram to be removed, the failure to be reported and the hologram to be recreated
 * through DecentHolograms.
 */
package dev.bravatix;

import de.oliver.fancyholograms.api.FancyHologramsPlugin;
import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.logging.Logger;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HologramFallbackTest {
  @TempDir
  Path dir;

  @Test
  void selectionFallsFromDecentToNoneWhenItsApiIsMissing() throws Exception {
    try (TestServer server = TestServer.start(dir, "DecentHolograms")) {
      // The plugin instance comes from ApiLessLoader, which refuses every eu.decentsoftware class.
      add(server, "DecentHolograms", (JavaPlugin) new ApiLessLoader().loadClass(Bare.class.getName())
          .getDeclaredConstructor().newInstance());
      server.run("pk hologram rebuild", "pk hologram status");
      server.expect("DecentHolograms was detected but its API could not be initialized.");
      // 0 of 0 because no leaderboard exists in this test; the last failure is the DHAPI class
      // name.
      server.expect("Hologram provider None (None) shows 0 of 0 leaderboards; "
          + "last failure: eu.decentsoftware.holograms.api.DHAPI.");
    }
  }

  @Test
  void fancyFailingWhileRenderingHandsItsHologramsToDecent() {
    try (TestServer server = TestServer.start(dir, "DecentHolograms")) {
      server.buildCourse("Demo").run("as alice pk leaderboard create Demo");
      server.expect("[hologram] created");
      // Once FancyHolograms is enabled the rebuild switches to it: the old hologram is removed,
      // create fails, and the board is created again through DecentHolograms, which status then
      // reports as showing it.
      add(server, "FancyHolograms", new BrokenFancy());
      server.run("pk hologram rebuild");
      server.expect("[hologram] removed");
      server.expect("FancyHolograms failed while updating a leaderboard hologram.");
      server.expect("[hologram] created");
      server.run("pk hologram status");
      server.expect("Hologram provider DecentHolograms (DecentHolograms DHAPI) shows 1 of 1 leaderboards");
    }
  }

  /**
   * Registers and enables a plugin by hand under the given name, with its own data folder inside
   * the temp dir.
   */
  private void add(TestServer server, String name, JavaPlugin plugin) {
    server.server().call(() -> {
      FancyHologramsPlugin.reset(false);
      plugin.init(server.server().server(), new PluginMeta(name, plugin.getClass().getName(), "1", List.of()),
          dir.resolve(name).toFile(), Logger.getAnonymousLogger(), null);
      PluginManager plugins = server.server().server().getPluginManager();
      plugins.addPlugin(plugin);
      plugins.enablePlugin(plugin);
      return null;
    });
  }

  /** A plugin class defined by ApiLessLoader, so the DecentHolograms API can't be loaded through it. */
  public static class Bare extends JavaPlugin {
  }

  /** FancyHolograms without its API entry point: the plugin hands out a manager that fails to create. */
  public static class BrokenFancy extends JavaPlugin {
    /**
     * Found through reflection; the manager it returns has only getHologram and create of its own.
     */
    public BrokenManager getHologramManager() {
      return new BrokenManager();
    }
  }

  public static class BrokenManager {
    public Optional<Object> getHologram(String name) {
      return Optional.empty();
    }

    /**
     * Every create throws, which is the failure the rebuild must get past.
     */
    public Object create(Object data) {
      throw new IllegalStateException("fancy broke");
    }
  }

  private static final class ApiLessLoader extends ClassLoader {
    ApiLessLoader() {
      super(HologramFallbackTest.class.getClassLoader());
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
      // Refused before delegation, so the API stays hidden even though the parent loader could
      // load it.
      if (name.startsWith("eu.decentsoftware.")) {
        throw new ClassNotFoundException(name);
      }
      // Every other class comes from the parent, so Bare's JavaPlugin superclass is the same one
      // the server uses.
      if (!name.equals(Bare.class.getName())) {
        return super.loadClass(name, resolve);
      }
      // Bare is defined again from the parent's class file bytes, so its defining loader is this
      // one; the lock and findLoadedClass make sure it is defined only once.
      synchronized (getClassLoadingLock(name)) {
        Class<?> loaded = findLoadedClass(name);
        if (loaded == null) {
          try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            byte[] bytes = in.readAllBytes();
            loaded = defineClass(name, bytes, 0, bytes.length);
          } catch (java.io.IOException e) {
            throw new ClassNotFoundException(name, e);
          }
        }
        return loaded;
      }
    }
  }
}
