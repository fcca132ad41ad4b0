package net.minecraftforge.eventbus.api;

import net.minecraftforge.eventbus.EventBus;

/** Stand-in for Forge's BusBuilder: makes a new, empty event bus. */
public final class BusBuilder {
    private BusBuilder() {
    }

    public static BusBuilder builder() {
        return new BusBuilder();
    }

    public IEventBus build() {
        return new EventBus();
    }
}
