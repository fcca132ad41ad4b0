package com.valranix.ranked.compat;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;

/**
 * Pont vers LuckyStats : lit la luck cumulee d'un joueur dans ses statistiques personnalisees
 * {@code luckstats:luck_total} (points de permille) et {@code luckstats:luck_count}.
 * Appele sur le thread serveur.
 */
public final class LuckyStatsBridge {

    private static final ResourceLocation LUCK_TOTAL = new ResourceLocation("luckstats", "luck_total");
    private static final ResourceLocation LUCK_COUNT = new ResourceLocation("luckstats", "luck_count");

    private LuckyStatsBridge() {}

    /**
     * {@code {luck_total en permille, luck_count}} pour ce joueur, ou {@code null} si LuckyStats
     * n'a pas enregistre l'une des deux statistiques.
     */
    @Nullable
    public static long[] readLifetimeLuck(ServerPlayer player) {
        if (!Stats.f_12988_.m_12897_(LUCK_TOTAL) || !Stats.f_12988_.m_12897_(LUCK_COUNT)) return null;
        return new long[]{player.m_8951_().m_13015_(Stats.f_12988_.m_12902_(LUCK_TOTAL)),
                player.m_8951_().m_13015_(Stats.f_12988_.m_12902_(LUCK_COUNT))};
    }
}
