package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;

/** Stand-in for Minecraft's SoundInstance: a sound to play. */
public interface SoundInstance {
    SoundEvent sound();

    float pitch();

    float volume();
}
