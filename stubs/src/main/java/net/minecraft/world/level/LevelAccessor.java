package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for Minecraft's LevelAccessor: a world whose blocks can be read and written. */
public interface LevelAccessor {
    /** getBlockState: air where nothing was placed. */
    BlockState m_8055_(BlockPos pos);

    /** setBlock: true when the block was written. */
    boolean m_7731_(BlockPos pos, BlockState state, int flags);
}
