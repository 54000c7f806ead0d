// Stand-in for the Bukkit/Spigot server (see stubs/pom.xml): not a Minecraft server, only what LightAuth needs of one.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Main-thread tasks run in tick(); asynchronous ones on a pool of daemon threads.
 */
public class StandInScheduler implements BukkitScheduler {
    /**
     * Tasks wait in tasks until tick() finds them due. Main-thread ones then run inside tick(),
     * and asynchronous timers are handed to the daemon pool, whose futures awaitAsync() drains.
     * The plugin argument is ignored throughout, whereas Bukkit rejects a null or disabled plugin.
     */
    private final List<Task> tasks = new ArrayList<>();
    private final List<Future<?>> running = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "Async task");
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;

    private final class Task implements BukkitTask {
        Runnable runnable;
        final long period;
        final boolean async;
        long next;

        Task(Runnable runnable, long next, long period, boolean async) {
            this.runnable = runnable;
            this.next = next;
            this.period = period;
            this.async = async;
        }

        @Override
        public void cancel() {
            synchronized (StandInScheduler.this) {
                tasks.remove(this);
            }
        }
    }

    private synchronized Task schedule(Runnable runnable, long delay, long period, boolean async) {
        Task task = new Task(runnable, currentTick + Math.max(1, delay), period, async);
        tasks.add(task);
        return task;
    }

    private synchronized void submit(Runnable runnable) {
        running.add(async.submit(() -> safely(runnable)));
    }

    private static void safely(Runnable runnable) {
        try {
            runnable.run();
        } catch (RuntimeException e) {
            Bukkit.getLogger().log(Level.WARNING, "Task threw an exception", e);
        }
    }

    /** Advances one tick: runs the main-thread tasks that are due and starts the due asynchronous ones. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (Task task : new ArrayList<>(tasks)) {
                if (task.next <= currentTick) {
                    due.add(task);
                    if (task.period > 0) {
                        task.next += task.period;
                    } else {
                        tasks.remove(task);
                    }
                }
            }
        }
        for (Task task : due) {
            if (task.async) {
                submit(task.runnable);
            } else {
                safely(task.runnable);
            }
        }
    }

    /** Waits until every asynchronous task started so far has ended. */
    public void awaitAsync() throws Exception {
        while (true) {
            Future<?> next;
            synchronized (this) {
                running.removeIf(Future::isDone);
                if (running.isEmpty()) {
                    return;
                }
                next = running.get(0);
            }
            next.get(30, TimeUnit.SECONDS);
        }
    }

    /** How many tasks are waiting to run, the repeating ones included. */
    public synchronized int pendingTasks() {
        return tasks.size();
    }

    public void shutdown() {
        async.shutdownNow();
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(task, 0, 0, false);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(task, delay, 0, false);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(task, delay, period, false);
    }

    @Override
    public void runTaskTimer(Plugin plugin, Consumer<? super BukkitTask> task, long delay, long period) {
        Task scheduled = schedule(null, delay, period, false);
        scheduled.runnable = () -> task.accept(scheduled);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        // Bukkit returns a BukkitTask here and starts the task on the next tick; this stub returns
        // null and submits the task at once.
        submit(task);
        return null;
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(task, delay, period, true);
    }
}
