package net.minecraft.world.level.storage;

import net.minecraft.world.Difficulty;

/** Stand-in for Minecraft's LevelData: only what the mod calls. */
public interface LevelData {
    /** Hardcore. */
    boolean m_5466_();

    /** Difficulty. */
    Difficulty m_5472_();

    /** Difficulty locked. */
    boolean m_5474_();
}
