package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for Minecraft's Block: a block kind with one default state; its id comes from the registry. */
public class Block {
    private final BlockState defaultState = new BlockState(this);

    /** defaultBlockState */
    public BlockState m_49966_() {
        return defaultState;
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }
}
