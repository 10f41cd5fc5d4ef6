// Stand-in for Paper's API: marker for classes with @EventHandler methods.
package org.bukkit.event;

public interface Listener {}
