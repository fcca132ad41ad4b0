package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's GlobalPos: a block position in a given dimension. */
public record GlobalPos(ResourceKey<Level> dimension, BlockPos pos) {
}
