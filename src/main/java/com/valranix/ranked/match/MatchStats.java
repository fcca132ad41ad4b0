package com.valranix.ranked.match;

/**
 * Statistiques de match (deaths, dragon kills, etc.).
 */
public final class MatchStats {
    private MatchStats() {}

    /**
     * Volatile so each write is visible to readers on other threads.
     */
    public static volatile int deaths = 0;
    public static volatile long dragonKills = 0L;

    public static void reset() {
        deaths = 0;
        dragonKills = 0L;
    }
}
