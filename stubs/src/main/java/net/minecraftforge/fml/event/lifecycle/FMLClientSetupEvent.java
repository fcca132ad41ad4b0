package net.minecraftforge.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.eventbus.api.Event;

/** Stand-in for Forge's FMLClientSetupEvent: posted on each mod bus; queued work runs after the post. */
public class FMLClientSetupEvent extends Event {
    private final List<Runnable> work = new ArrayList<>();

    public synchronized void enqueueWork(Runnable task) {
        work.add(task);
    }

    /** Run by the loader after posting: the queued work, in order, on the calling thread. */
    public void runEnqueuedWork() {
        List<Runnable> tasks;
        synchronized (this) {
            tasks = new ArrayList<>(work);
            work.clear();
        }
        tasks.forEach(Runnable::run);
    }
}
