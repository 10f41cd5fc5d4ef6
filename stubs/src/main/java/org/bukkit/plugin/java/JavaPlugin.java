// Stand-in for Paper's API: the base class of a plugin's main class.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
  private Server server;
  private PluginMeta meta;
  private File dataFolder;
  private Logger logger;
  private LifecycleEventManager lifecycle;
  private volatile boolean enabled;

  /** Called once by the stand-in server before onEnable. */
  public final void init(Server server, PluginMeta meta, File dataFolder, Logger logger, LifecycleEventManager lifecycle) {
    this.server = server;
    this.meta = meta;
    this.dataFolder = dataFolder;
    this.logger = logger;
    this.lifecycle = lifecycle;
  }

  public void onEnable() {
  }

  public void onDisable() {
  }

  @Override public final String getName() { return meta.getName(); }
  @Override public final Server getServer() { return server; }
  @Override public final boolean isEnabled() { return enabled; }
  public final PluginMeta getPluginMeta() { return meta; }
  public final File getDataFolder() { return dataFolder; }
  public final Logger getLogger() { return logger; }
  public final LifecycleEventManager getLifecycleManager() { return lifecycle; }

  /** Enabling calls onEnable, disabling calls onDisable. */
  public final void setEnabled(boolean enable) {
    if (enabled != enable) {
      enabled = enable;
      if (enable) {
        onEnable();
      } else {
        onDisable();
      }
    }
  }

  /** A resource bundled with the plugin, or null. */
  public InputStream getResource(String name) {
    try {
      URL url = getClass().getClassLoader().getResource(name);
      if (url == null) {
        return null;
      }
      URLConnection connection = url.openConnection();
      connection.setUseCaches(false);
      return connection.getInputStream();
    } catch (IOException e) {
      return null;
    }
  }

  /** Copies a bundled resource into the data folder (the plugin calls this only when the file is absent). */
  public void saveResource(String resourcePath, boolean replace) {
    // The replace flag is ignored and an existing file is always overwritten; Bukkit keeps the
    // file and logs a warning when replace is false.
    File target = new File(dataFolder, resourcePath);
    try (InputStream in = getResource(resourcePath)) {
      if (in == null) {
        throw new IllegalArgumentException(resourcePath + " is not in the plugin jar");
      }
      Files.createDirectories(target.toPath().getParent());
      Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException e) {
      throw new UncheckedIOException("Could not save " + target, e);
    }
  }
}
