package net.minecraftforge.event.level;

import net.minecraftforge.eventbus.api.Event;

/** Stand-in for Forge's LevelEvent: only the Load event that another mod's handler (patched by the mod) takes. */
public class LevelEvent extends Event {
    /** Posted when a level is loaded. */
    public static class Load extends LevelEvent {
    }
}
