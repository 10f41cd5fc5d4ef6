// Stand-in for Paper's API: a named world holding blocks (AIR until set).
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.block.Block;

public class World {
  private final String name;
  private final UUID uid;
  private final Map<Long, Material> blocks = new ConcurrentHashMap<>();

  public World(String name) {
    this.name = name;
    // The id here follows from the name alone, so two worlds with one name share it, where a
    // server stores a random id with each world.
    this.uid = UUID.nameUUIDFromBytes(("World:" + name).getBytes(StandardCharsets.UTF_8));
  }

  public String getName() {
    return name;
  }

  public UUID getUID() {
    return uid;
  }

  public Block getBlockAt(int x, int y, int z) {
    return new Block(this, x, y, z);
  }

  public Material getType(int x, int y, int z) {
    return blocks.getOrDefault(key(x, y, z), Material.AIR);
  }

  public void setType(int x, int y, int z, Material type) {
    if (type == Material.AIR) {
      blocks.remove(key(x, y, z));
    } else {
      blocks.put(key(x, y, z), type);
    }
  }

  private static long key(int x, int y, int z) {
    return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
  }

  @Override
  public String toString() {
    return "World{" + name + "}";
  }
}
