// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package standin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * The scheduler, driven by {@link #tick()}: a task due at or before the current tick runs on the
 * ticking thread, in the order it was scheduled; a delay of 0 or 1 means the next tick. Async tasks
 * wait for their tick too, then run on a pool thread.
 */
public class StandInScheduler implements BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "stand-in async task");
        thread.setDaemon(true);
        return thread;
    });
    private volatile Thread primaryThread = Thread.currentThread();
    private long currentTick;
    private int nextId = 1;

    /** A task that runs once (period 0) or every period ticks. */
    private final class Task implements BukkitTask {
        private final int id;
        private final Plugin owner;
        private final Consumer<? super BukkitTask> body;
        private final long period;
        private final boolean sync;
        private long nextTick;
        private volatile boolean cancelled;

        Task(int id, Plugin owner, Consumer<? super BukkitTask> body, long nextTick, long period, boolean sync) {
            this.id = id;
            this.owner = owner;
            this.body = body;
            this.nextTick = nextTick;
            this.period = period;
            this.sync = sync;
        }

        void run() {
            try {
                body.accept(this);
            } catch (Throwable t) {
                StandInServer.logger(owner.getName()).log(Level.WARNING, "Task #" + id + " of " + owner.getName() + " threw an exception", t);
            }
        }

        public int getTaskId() { return id; }

        @Override
        public void cancel() {
            cancelled = true;
            synchronized (StandInScheduler.this) {
                tasks.remove(this);
            }
        }
    }

    private synchronized Task schedule(Plugin plugin, Consumer<? super BukkitTask> body, long delay, long period, boolean sync) {
        Task task = new Task(nextId++, plugin, body, currentTick + Math.max(1, delay), period, sync);
        tasks.add(task);
        return task;
    }

    /** Advances one tick and runs the tasks due. */
    public void tick() {
        primaryThread = Thread.currentThread();
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (Iterator<Task> it = tasks.iterator(); it.hasNext(); ) {
                Task task = it.next();
                if (task.nextTick <= currentTick) {
                    due.add(task);
                    if (task.period > 0) {
                        task.nextTick += task.period;
                    } else {
                        it.remove();
                    }
                }
            }
        }
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            if (task.sync) {
                task.run();
            } else {
                pool.execute(task::run);
            }
        }
    }

    public void runTicks(int ticks) {
        for (int i = 0; i < ticks; i++) {
            tick();
        }
    }

    /** True on the thread that last ran a tick (at first, the one that made the scheduler). */
    public boolean isPrimaryThread() { return Thread.currentThread() == primaryThread; }
    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, t -> task.run(), 0, 0, true); }
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, t -> task.run(), delay, 0, true); }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, t -> task.run(), delay, Math.max(1, period), true);
    }

    @Override
    public void runTaskTimer(Plugin plugin, Consumer<? super BukkitTask> task, long delay, long period) {
        schedule(plugin, task, delay, Math.max(1, period), true);
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return schedule(plugin, t -> task.run(), 0, 0, false); }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        new ArrayList<>(tasks).stream().filter(t -> t.owner == plugin).forEach(Task::cancel);
    }

    /** Cancels everything and stops the async pool. */
    public void shutdown() {
        synchronized (this) {
            new ArrayList<>(tasks).forEach(Task::cancel);
        }
        pool.shutdownNow();
    }
}
