package net.minecraft.world;

/** Stand-in for Minecraft's Difficulty: only what the mod calls. */
public enum Difficulty {
    PEACEFUL, EASY, NORMAL, HARD;
}
