// Stand-in for Paper's API: what plugin.yml says about a plugin.
package io.papermc.paper.plugin.configuration;

import java.util.List;

/**
 * A plain class here, unlike Paper's interface of the same name.
 */
public class PluginMeta {
  private final String name;
  private final String mainClass;
  private final String version;
  private final List<String> authors;

  public PluginMeta(String name, String mainClass, String version, List<String> authors) {
    this.name = name;
    this.mainClass = mainClass;
    this.version = version;
    this.authors = List.copyOf(authors);
  }

  public String getName() { return name; }
  public String getMainClass() { return mainClass; }
  public String getVersion() { return version; }
  public List<String> getAuthors() { return authors; }
}
