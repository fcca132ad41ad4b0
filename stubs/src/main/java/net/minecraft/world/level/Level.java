package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.lighting.LevelLightEngine;

/**
 * Stand-in for Minecraft's Level: one dimension of a world, holding placed blocks by position
 * (air elsewhere), its entities, loaded chunks, time and weather. No generation, no physics.
 * A chunk counts as loaded once something asked for it or wrote to it, or while a player is
 * within {@link #PLAYER_CHUNK_RADIUS} chunks of it.
 */
public class Level implements LevelAccessor {
    public static final ResourceKey<Level> f_46428_ = key("overworld");
    public static final ResourceKey<Level> f_46429_ = key("the_nether");
    public static final ResourceKey<Level> f_46430_ = key("the_end");
    public static final int PLAYER_CHUNK_RADIUS = 8;

    /** isClientSide */
    public final boolean f_46443_;
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new ConcurrentHashMap<>();
    private final Set<Long> loadedChunks = ConcurrentHashMap.newKeySet();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final LevelLightEngine lightEngine = new LevelLightEngine();
    private long gameTime;
    private long dayTime;
    private float rainLevel;
    private float thunderLevel;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
    }

    private static ResourceKey<Level> key(String name) {
        return ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", name));
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    public ResourceKey<Level> dimension() {
        return m_46472_();
    }

    /** dimensionTypeId: each dimension here has the type of the same name. */
    public ResourceKey<DimensionType> m_220362_() {
        return ResourceKey.m_135785_(Registries.DIMENSION_TYPE, dimension.m_135782_());
    }

    /** getServer: none for a plain level; a server level returns its server. */
    @Nullable
    public MinecraftServer m_7654_() {
        return null;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state != null ? state : Blocks.f_50016_.m_49966_();
    }

    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        loadedChunks.add(ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4));
        if (state.m_60795_()) {
            blocks.remove(pos);
        } else {
            blocks.put(pos, state);
        }
        return true;
    }

    /** The non-air blocks placed in one chunk. */
    public Map<BlockPos, BlockState> blocksIn(ChunkPos chunk) {
        Map<BlockPos, BlockState> out = new HashMap<>();
        blocks.forEach((pos, state) -> {
            if (pos.m_123341_() >> 4 == chunk.f_45578_ && pos.m_123343_() >> 4 == chunk.f_45579_) out.put(pos, state);
        });
        return out;
    }

    /** hasChunk */
    public boolean m_7232_(int chunkX, int chunkZ) {
        if (loadedChunks.contains(ChunkPos.m_45589_(chunkX, chunkZ))) return true;
        for (Entity entity : entities()) {
            if (entity instanceof Player) {
                ChunkPos at = entity.m_146902_();
                if (Math.max(Math.abs(at.f_45578_ - chunkX), Math.abs(at.f_45579_ - chunkZ)) <= PLAYER_CHUNK_RADIUS) {
                    return true;
                }
            }
        }
        return false;
    }

    /** getChunk: loads the chunk if needed. */
    public LevelChunk m_6325_(int chunkX, int chunkZ) {
        loadedChunks.add(ChunkPos.m_45589_(chunkX, chunkZ));
        return new LevelChunk(this, new ChunkPos(chunkX, chunkZ));
    }

    /** addFreshEntity: false for a removed entity or one already here. */
    public boolean m_7967_(Entity entity) {
        if (entity.m_213877_() || entities().contains(entity)) return false;
        entity.setLevel(this);
        entities.add(entity);
        return true;
    }

    /** The entities in this level (removed ones and ones that moved to another level drop out). */
    public List<Entity> entities() {
        entities.removeIf(e -> e.m_213877_() || e.m_9236_() != this);
        return Collections.unmodifiableList(new ArrayList<>(entities));
    }

    /** getEntity by id, null when absent. */
    @Nullable
    public Entity m_6815_(int id) {
        for (Entity entity : entities()) {
            if (entity.m_19879_() == id) return entity;
        }
        return null;
    }

    public LevelLightEngine m_5518_() {
        return lightEngine;
    }

    public long m_46467_() {
        return gameTime;
    }

    public long m_46468_() {
        return dayTime;
    }

    public void m_8615_(long dayTime) {
        this.dayTime = dayTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    /** One game tick of time: game time and day time move on by one. */
    public void tickTime() {
        gameTime++;
        dayTime++;
    }

    public boolean m_46471_() {
        return rainLevel > 0.2F;
    }

    public float m_46661_(float partialTick) {
        return rainLevel;
    }

    public float m_46722_(float partialTick) {
        return thunderLevel;
    }

    public void setRainLevel(float level) {
        this.rainLevel = Math.max(0.0F, Math.min(level, 1.0F));
    }

    public void setThunderLevel(float level) {
        this.thunderLevel = Math.max(0.0F, Math.min(level, 1.0F));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + dimension.m_135782_() + "]";
    }
}
