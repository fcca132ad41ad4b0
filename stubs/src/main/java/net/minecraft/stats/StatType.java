package net.minecraft.stats;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for Minecraft's StatType: the stats of one kind, made on first request. */
public class StatType<T> {
    private final Map<T, Stat<T>> stats = new ConcurrentHashMap<>();

    /** contains: true once a stat for this value was made (custom stats are made when registered). */
    public boolean m_12897_(T value) {
        return stats.containsKey(value);
    }

    /** get */
    public Stat<T> m_12902_(T value) {
        return stats.computeIfAbsent(value, v -> new Stat<>());
    }
}
