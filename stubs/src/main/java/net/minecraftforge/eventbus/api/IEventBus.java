package net.minecraftforge.eventbus.api;

/** Stand-in for Forge's IEventBus: listeners registered from annotated classes or objects. */
public interface IEventBus {
    /** A {@link Class} registers its static {@link SubscribeEvent} methods, any other object its instance ones. */
    void register(Object target);

    /** Sends the event to its listeners; returns whether it ended cancelled. */
    boolean post(Event event);
}
