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
    private volatile Thread thread = Thread.currentThread();

    /** Runs the task at once on the loop's thread, otherwise queues it for the next tick. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) task.run();
        else tasks.add(task);
    }

    /** Queues the task for the next tick, even on the loop's thread. */
    public void m_6937_(Runnable task) {
        tasks.add(task);
    }

    /** Makes the calling thread the loop's own, then runs the tasks queued before this call. */
    protected void runAllTasks() {
        thread = Thread.currentThread();
        Queue<Runnable> due = new ArrayDeque<>();
        for (int n = tasks.size(); n > 0; n--) due.add(tasks.poll());
        for (Runnable task : due) {
            try {
                task.run();
            } catch (RuntimeException e) {
                LOGGER.error("{} task failed", getClass().getSimpleName(), e);
            }
        }
    }
}
