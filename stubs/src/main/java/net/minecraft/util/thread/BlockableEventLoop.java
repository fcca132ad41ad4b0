package net.minecraft.util.thread;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.logging.LogUtils;

import org.slf4j.Logger;

/** Stand-in for Minecraft's BlockableEventLoop: the task queue of the client and of the server, run on their own thread. */
public abstract class BlockableEventLoop {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    /** The tasks being run by {@link #runAllTasks()}. */
    private final Queue<Runnable> due = new ArrayDeque<>();
    private volatile Thread thread = Thread.currentThread();
    private boolean running;

    /**
     * Runs the task at once on the loop's thread; while one of the loop's tasks runs, queues it
     * after the tasks being run; on another thread, queues it for the next tick.
     */
    public void execute(Runnable task) {
        if (Thread.currentThread() != thread) tasks.add(task);
        else if (running) due.add(task);
        else task.run();
    }

    /** Queues the task for the next tick, even on the loop's thread. */
    public void m_6937_(Runnable task) {
        tasks.add(task);
    }

    /** Makes the calling thread the loop's own, then runs the tasks queued before this call and those they queue. */
    protected void runAllTasks() {
        thread = Thread.currentThread();
        for (int n = tasks.size(); n > 0; n--) due.add(tasks.poll());
        for (Runnable task; (task = due.poll()) != null; ) {
            running = true;
            try {
                task.run();
            } catch (RuntimeException e) {
                LOGGER.error("{} task failed", getClass().getSimpleName(), e);
            } finally {
                running = false;
            }
        }
    }
}
