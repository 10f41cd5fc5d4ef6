// Stand-in for Paper's API: runs tasks on the server thread on later ticks.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
  private final Server server;
  private final Queue<BukkitTask> added = new ConcurrentLinkedQueue<>();
  private final List<BukkitTask> tasks = new ArrayList<>();
  private final AtomicInteger ids = new AtomicInteger();
  private volatile long currentTick;

  public BukkitScheduler(Server server) {
    this.server = server;
  }

  public BukkitTask runTask(Plugin plugin, Runnable task) {
    return schedule(plugin, task, 0L, -1L);
  }

  public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
    return schedule(plugin, task, delay, Math.max(1L, period));
  }

  private BukkitTask schedule(Plugin plugin, Runnable task, long delay, long period) {
    if (!plugin.isEnabled()) {
      // Bukkit throws IllegalPluginAccessException when a disabled plugin schedules a task; this
      // stub throws IllegalStateException.
      throw new IllegalStateException(plugin.getName() + " is disabled and cannot schedule a task");
    }
    BukkitTask scheduled = new BukkitTask(ids.incrementAndGet(), plugin, task, currentTick + Math.max(1L, delay), period);
    added.add(scheduled);
    return scheduled;
  }

  public void cancelTasks(Plugin plugin) {
    added.stream().filter(t -> t.getOwner() == plugin).forEach(BukkitTask::cancel);
    tasks.stream().filter(t -> t.getOwner() == plugin).forEach(BukkitTask::cancel);
  }

  /** One server tick: runs every task that is due. Called on the server thread only. */
  public void tick() {
    long tick = ++currentTick;
    for (BukkitTask task; (task = added.poll()) != null; ) {
      tasks.add(task);
    }
    for (BukkitTask task : List.copyOf(tasks)) {
      if (!task.isCancelled() && task.nextTick <= tick) {
        try {
          task.runnable.run();
        } catch (Throwable failure) {
          server.print("[error] Task #" + task.getTaskId() + " of " + task.getOwner().getName() + " failed: " + failure);
          failure.printStackTrace();
        }
        if (task.period > 0) {
          task.nextTick = tick + task.period;
        } else {
          task.cancel();
        }
      }
    }
    tasks.removeIf(BukkitTask::isCancelled);
  }
}
