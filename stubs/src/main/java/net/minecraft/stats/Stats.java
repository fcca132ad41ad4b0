package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;

/** Stand-in for Minecraft's Stats: the stat types the mod reads. */
public final class Stats {
    /** CUSTOM */
    public static final StatType<ResourceLocation> f_12988_ = new StatType<>();

    private Stats() {
    }
}
