// Stand-in for Paper's API: a scheduled task.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Paper declares BukkitTask as an interface; this stub makes it a class.
 */
public class BukkitTask {
  private final int id;
  private final Plugin owner;
  final Runnable runnable;
  final long period;
  long nextTick;
  private volatile boolean cancelled;

  BukkitTask(int id, Plugin owner, Runnable runnable, long nextTick, long period) {
    this.id = id;
    this.owner = owner;
    this.runnable = runnable;
    this.nextTick = nextTick;
    this.period = period;
  }

  public int getTaskId() { return id; }
  public Plugin getOwner() { return owner; }
  public boolean isCancelled() { return cancelled; }
  public void cancel() { cancelled = true; }
}
