// Stand-in server (not the real server API): the scheduler. Server-thread tasks run only when
// time advances, tick by tick through tick(); background tasks run at once on a thread pool.
package standin;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StandInScheduler implements BukkitScheduler {
    /** How long a tick waits for background tasks started before it. */
    private static final long ASYNC_WAIT_SECONDS = 10;

    private final AtomicInteger ids = new AtomicInteger();
    // Queued server-thread tasks and background tasks not yet finished, by id.
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "StandIn async task");
        thread.setDaemon(true);
        return thread;
    });
    private volatile long currentTick;

    private final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final Runnable body;
        final boolean sync;
        final long period;
        volatile long nextRun;
        volatile boolean cancelled;
        volatile boolean running;
        Future<?> future;

        Task(Plugin owner, Runnable body, boolean sync, long period) {
            this.owner = owner;
            this.body = body;
            this.sync = sync;
            this.period = period;
        }

        void execute() {
            running = true;
            try {
                body.run();
            } catch (Throwable failure) {
                owner.getLogger().log(Level.WARNING, "Task #" + id + " for " + owner.getDescription().getFullName()
                        + " generated an exception", failure);
            } finally {
                running = false;
            }
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelTask(id);
        }
    }

    /**
     * One server tick: first waits for background tasks started earlier, so their replies are
     * queued, then runs the server-thread tasks that are due, oldest due first.
     */
    public void tick() {
        // The real server's main thread never blocks on background tasks, but this tick waits for
        // each one, up to ten seconds in total.
        awaitAsync();
        long now = ++currentTick;
        List<Task> due = tasks.values().stream().filter(task -> task.sync && task.nextRun <= now)
                .sorted(Comparator.comparingLong((Task task) -> task.nextRun).thenComparingInt(task -> task.id)).toList();
        for (Task task : due) {
            if (task.cancelled) continue;
            task.execute();
            if (task.period > 0 && !task.cancelled) task.nextRun = now + task.period;
            else tasks.remove(task.id);
        }
    }

    private void awaitAsync() {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(ASYNC_WAIT_SECONDS);
        for (Task task : tasks.values()) {
            if (task.sync || task.future == null) continue;
            try {
                task.future.get(Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return;
            } catch (ExecutionException | TimeoutException | CancellationException ignored) {
                // A slow task keeps running; the tick goes on without it.
            }
        }
    }

    private Task schedule(Plugin plugin, Runnable body, long delay, long period, boolean sync) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        if (body == null) throw new IllegalArgumentException("Task cannot be null");
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        Task task = new Task(plugin, body, sync, period);
        task.nextRun = currentTick + Math.max(delay, 0);
        tasks.put(task.id, task);
        if (!sync) {
            // The body goes to the pool at once, while the real server starts a background task
            // only when the next tick reaches it.
            task.future = pool.submit(() -> {
                if (!task.cancelled) task.execute();
                tasks.remove(task.id);
            });
        }
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, -1, true);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1, true);
    }

    /** A period of 0 means every tick, as on the real server. */
    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, period == 0 ? 1 : period, true);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, -1, false);
    }

    public void cancelTask(int taskId) {
        Task task = tasks.get(taskId);
        if (task == null) return;
        task.cancelled = true;
        // A running background task finishes; it is dropped when it does.
        if (task.sync || !task.running) tasks.remove(taskId);
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (Task task : tasks.values()) if (task.owner.equals(plugin)) cancelTask(task.id);
    }

    /** Stops the thread pool, letting running background tasks finish for a few seconds. */
    void shutdown() {
        pool.shutdown();
        try {
            pool.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
