package luckstats;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;

/** Stand-in for LuckyStats: custom stats luckstats:luck_total (per mille) and luckstats:luck_count, raised by each lucky block a player opens. */
public final class LuckyStats {
    public static final ResourceLocation LUCK_TOTAL = new ResourceLocation("luckstats", "luck_total");
    public static final ResourceLocation LUCK_COUNT = new ResourceLocation("luckstats", "luck_count");

    private LuckyStats() {
    }

    /** Registers the two custom stats (called by the loader). */
    public static void register() {
        Stats.f_12988_.m_12902_(LUCK_TOTAL);
        Stats.f_12988_.m_12902_(LUCK_COUNT);
    }

    /** Called by the game when a player opens a lucky block: its luck (-100..100, a percentage) in per mille, and one more block. */
    public static void onLuckyBlockOpened(ServerPlayer player, int luck) {
        player.m_8951_().increment(Stats.f_12988_.m_12902_(LUCK_TOTAL), luck * 10);
        player.m_8951_().increment(Stats.f_12988_.m_12902_(LUCK_COUNT), 1);
    }
}
