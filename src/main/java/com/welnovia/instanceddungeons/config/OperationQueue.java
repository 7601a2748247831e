/*
 * Runs named operations one at a time on the server's main thread, in the order they were
 * enqueued. enqueue adds to a FIFO and schedules a run only when nothing is running or already
 * scheduled. Each operation receives a done callback, and the next one is scheduled delayTicks
 * after done is called. The object's own monitor guards queue, running, shutdown and task, while
 * scheduler calls happen outside the lock. cancelAll is final: it clears the queue and makes every
 * later enqueue a no-op.
 */
package com.welnovia.instanceddungeons.config;

import com.welnovia.instanceddungeons.InstancedDungeonsPlugin;

import java.util.ArrayDeque;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;

public class OperationQueue {

    private static final long DEFAULT_DELAY_TICKS = 10L;

    private final InstancedDungeonsPlugin plugin;
    private final Queue<Operation> queue = new ArrayDeque<>();
    private final long delayTicks;

    /**
     * running is true from when an operation is polled until its done callback runs; shutdown is
     * set by cancelAll and never reset.
     */
    private boolean running;
    private boolean shutdown;
    private BukkitTask task;

    public OperationQueue(InstancedDungeonsPlugin plugin) {
        this(plugin, DEFAULT_DELAY_TICKS);
    }

    public OperationQueue(InstancedDungeonsPlugin plugin, long delayTicks) {
        this.plugin = plugin;
        // Negative delays are clamped to zero; the one-argument constructor uses 10 ticks.
        this.delayTicks = Math.max(0L, delayTicks);
    }

    /**
     * Enqueue an operation. {@code operation} must call the supplied completion
     * callback when it is finished.
     */
    public void enqueue(String name, Consumer<Runnable> operation) {
        // An operation that never calls its callback leaves running true, which blocks every later
        // operation.
        Objects.requireNonNull(operation, "operation");

        boolean schedule;
        synchronized (this) {
            if (shutdown) {
                return;
            }

            queue.add(new Operation(name, operation));
            // Schedules only when idle with no tick pending; otherwise the running operation's
            // completion or the already scheduled run will pick this one up.
            schedule = !running && task == null;
        }

        if (schedule) {
            scheduleNext(0L);
        }
    }

    /**
     * Cancels pending work and prevents future operations from being queued.
     */
    public void cancelAll() {
        BukkitTask current;
        synchronized (this) {
            shutdown = true;
            queue.clear();
            running = false;
            current = task;
            task = null;
        }

        if (current != null) {
            current.cancel();
        }
    }

    private void scheduleNext(long delay) {
        BukkitTask scheduled = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            Operation operation;
            synchronized (this) {
                task = null;
                // When another operation is running, its completion reschedules, so this run
                // simply exits without polling.
                if (shutdown || running) {
                    return;
                }

                operation = queue.poll();
                if (operation == null) {
                    return;
                }
                running = true;
            }

            // The guard makes done take effect once, even if an operation calls it twice or calls
            // it and then throws.
            AtomicBoolean finished = new AtomicBoolean(false);
            Runnable done = () -> {
                if (finished.compareAndSet(false, true)) {
                    onOperationFinished(operation.name());
                }
            };

            try {
                plugin.debug("Running instance lifecycle operation: " + operation.name());
                operation.action().accept(done);
            } catch (Throwable t) {
                plugin.getLogger().log(Level.SEVERE,
                        "Unhandled failure in lifecycle operation " + operation.name(), t);
                // A throw counts as finishing, so one failing operation doesn't stall the queue.
                done.run();
            }
        }, delay);

        // cancelAll may run between scheduling and this point; in that case the new task is
        // cancelled here instead of being stored.
        synchronized (this) {
            if (shutdown) {
                scheduled.cancel();
            } else {
                task = scheduled;
            }
        }
    }

    private void onOperationFinished(String name) {
        boolean schedule;
        synchronized (this) {
            running = false;
            // The task == null check prevents scheduling a second run when one is already pending.
            schedule = !shutdown && !queue.isEmpty() && task == null;
        }

        plugin.debug("Finished instance lifecycle operation: " + name);
        if (schedule) {
            scheduleNext(delayTicks);
        }
    }

    private record Operation(String name, Consumer<Runnable> action) {
    }
}
