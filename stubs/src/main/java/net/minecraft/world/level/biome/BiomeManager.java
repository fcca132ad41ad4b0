package net.minecraft.world.level.biome;

/** Stand-in for Minecraft's BiomeManager: only the seed scrambling sent to clients. */
public final class BiomeManager {
    private BiomeManager() {
    }

    /** obfuscateSeed: a one-way mix of the world seed, so clients never see the seed itself. */
    public static long m_47877_(long seed) {
        long h = seed * 0x9E3779B97F4A7C15L;
        h = (h ^ (h >>> 31)) * 0xD6E8FEB86659FD93L;
        return h ^ (h >>> 29);
    }
}
