package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

/** Stand-in for Forge's ClientPlayerNetworkEvent: the client player joining or leaving a world. */
public class ClientPlayerNetworkEvent extends Event {
    /** Posted when the client player has joined a world. */
    public static class LoggingIn extends ClientPlayerNetworkEvent {
    }

    /** Posted when the client player leaves a world. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
