package net.minecraft.sounds;

/** Stand-in for Minecraft's SoundEvent: only what the mod calls. */
public class SoundEvent {
    private final String id;

    public SoundEvent(String id) {
        this.id = id;
    }

    public String id() { return id; }

    @Override
    public String toString() { return id; }
}
