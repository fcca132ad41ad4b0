package net.minecraft.world.level.chunk;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for Minecraft's LevelChunk: a loaded 16x16 column of a level; its blocks live in the level. */
public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public ChunkPos m_7697_() {
        return pos;
    }

    public BlockState m_8055_(BlockPos blockPos) {
        return level.m_8055_(blockPos);
    }

    /** The non-air blocks placed in this chunk. */
    public Map<BlockPos, BlockState> blocks() {
        return level.blocksIn(pos);
    }
}
