package net.minecraft.world.level.dimension;

/** Stand-in for Minecraft's DimensionType: only a registry element type for dimension type keys. */
public final class DimensionType {
    private DimensionType() {
    }
}
