package com.lwi.luckytweaks;

import net.minecraft.server.MinecraftServer;

/** Stand-in for LuckyTweaks's SharedLives: the team's shared life count (the mod's mixin raises it in co-op). */
public final class SharedLives {
    /** The configured maximum; LuckyTweaks' default is one shared life. */
    public static volatile int configuredMaxLives = 1;

    private SharedLives() {
    }

    /** The maximum number of shared lives on this server. */
    public static int maxLives(MinecraftServer server) {
        return configuredMaxLives;
    }
}
