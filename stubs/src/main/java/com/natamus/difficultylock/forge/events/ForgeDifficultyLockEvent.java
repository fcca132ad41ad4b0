package com.natamus.difficultylock.forge.events;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.storage.WorldData;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Stand-in for DifficultyLock's Forge events: each world that loads gets the configured difficulty, locked. */
public class ForgeDifficultyLockEvent {
    private static final Logger LOGGER = LoggerFactory.getLogger("DifficultyLock");
    /** The configured difficulty; the game's default one. */
    public static volatile Difficulty difficulty = Difficulty.NORMAL;

    @SubscribeEvent
    public static void onWorldLoad(LevelEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        WorldData data = level.m_7654_().m_129910_();
        if (data.m_5474_() && data.m_5472_() == difficulty) return;
        data.setDifficulty(difficulty, true);
        LOGGER.info("[difficultylock] {} locked at {}", data.m_5462_(), difficulty);
    }
}
