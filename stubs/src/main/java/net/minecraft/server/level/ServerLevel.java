package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.WorldData;

/** Stand-in for Minecraft's ServerLevel: one dimension of an integrated server's world. */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final WorldData worldData;
    private final BlockPos sharedSpawn = new BlockPos(0, 64, 0);

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, WorldData worldData) {
        super(dimension, false);
        this.server = server;
        this.worldData = worldData;
    }

    @Override
    public MinecraftServer m_7654_() { return server; }

    /** Level data (the world's settings). */
    public LevelData m_6106_() { return worldData; }

    public GameRules m_46469_() { return worldData.gameRules(); }

    /** The world seed. */
    public long m_7328_() { return worldData.seed(); }

    /** Debug world. */
    public boolean m_46659_() { return false; }

    /** Flat world. */
    public boolean m_8584_() { return "minecraft:flat".equals(worldData.preset()); }

    /** Shared spawn position. */
    public BlockPos m_220360_() { return sharedSpawn; }

    /** Shared spawn angle. */
    public float m_220361_() { return 0.0F; }

    public FeatureFlagSet m_246046_() { return FeatureFlags.VANILLA_SET; }

    /** One tick of time: day time moves only while the daylight cycle rule is on. */
    public void tick() {
        if (m_46469_().m_46207_(GameRules.f_46140_)) tickTime();
        else setGameTime(m_46467_() + 1);
    }
}
