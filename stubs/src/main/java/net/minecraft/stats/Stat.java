package net.minecraft.stats;

/** Stand-in for Minecraft's Stat: one statistic of a {@link StatType}. */
public class Stat<T> {
    Stat() {
    }
}
