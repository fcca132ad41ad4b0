package com.valranix.ranked.compat;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

/**
 * Pont vers LuckyStats : lit la luck cumulee d'un joueur dans ses statistiques personnalisees
 * {@code luckstats:luck_total} (points de permille) et {@code luckstats:luck_count}.
 *
 * <p>Les statistiques sont atteintes par reflexion (compteur du joueur, type de statistique
 * {@code custom}) : sans LuckyStats, ou si une statistique manque, la lecture rend {@code null}.
 * Appele sur le thread serveur.
 */
public final class LuckyStatsBridge {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final String LUCK_TOTAL = "luckstats:luck_total";
    private static final String LUCK_COUNT = "luckstats:luck_count";

    private LuckyStatsBridge() {}

    /**
     * {@code {luck_total en permille, luck_count}} pour ce joueur, ou {@code null} si l'une des deux
     * statistiques n'est pas lisible.
     */
    @Nullable
    public static long[] readLifetimeLuck(ServerPlayer player) {
        try {
            Class<?> statClass = Class.forName("net.minecraft.stats.Stat");
            // Stats.CUSTOM holds one Stat per registered custom stat id.
            Object customType = Class.forName("net.minecraft.stats.Stats").getField("f_12988_").get(null);
            Object total = findCustomStat(customType, statClass, LUCK_TOTAL);
            Object count = findCustomStat(customType, statClass, LUCK_COUNT);
            if (total == null || count == null) return null;

            // ServerPlayer.getStats(), then StatsCounter.getValue(Stat).
            Object counter = ServerPlayer.class.getMethod("m_8951_").invoke(player);
            Method getValue = counter.getClass().getMethod("m_13015_", statClass);
            long luckTotal = ((Number) getValue.invoke(counter, total)).longValue();
            long luckCount = ((Number) getValue.invoke(counter, count)).longValue();
            return new long[]{luckTotal, luckCount};
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            LOGGER.debug("Luck LuckyStats illisible : {}", e.toString());
            return null;
        }
    }

    /** La statistique {@code custom} dont l'identifiant s'ecrit {@code id}, ou {@code null}. */
    @Nullable
    private static Object findCustomStat(Object customType, Class<?> statClass, String id)
            throws ReflectiveOperationException {
        if (!(customType instanceof Iterable<?> stats)) return null;
        Method getValue = statClass.getMethod("m_12867_");
        for (Object stat : stats) {
            // The value of a custom stat is its id, e.g. luckstats:luck_total.
            if (id.equals(String.valueOf(getValue.invoke(stat)))) return stat;
        }
        return null;
    }
}
