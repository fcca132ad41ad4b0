/*
 * Registers only fourteen plain blocks, each a bare Block with no properties, unlike Minecraft,
 * which registers hundreds of blocks with their own properties and behaviour.
 */
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** Stand-in for Minecraft's Blocks: the plain blocks the stand-in world knows, registered by id. */
public final class Blocks {
    /** AIR */
    public static final Block f_50016_ = register("air");
    public static final Block STONE = register("stone");
    public static final Block GRASS_BLOCK = register("grass_block");
    public static final Block DIRT = register("dirt");
    public static final Block COBBLESTONE = register("cobblestone");
    public static final Block OAK_PLANKS = register("oak_planks");
    public static final Block BEDROCK = register("bedrock");
    public static final Block SAND = register("sand");
    public static final Block GRAVEL = register("gravel");
    public static final Block OAK_LOG = register("oak_log");
    public static final Block OBSIDIAN = register("obsidian");
    public static final Block TNT = register("tnt");
    public static final Block NETHERRACK = register("netherrack");
    public static final Block END_STONE = register("end_stone");

    private Blocks() {
    }

    private static Block register(String id) {
        return Registry.register(BuiltInRegistries.BLOCK, new ResourceLocation("minecraft", id), new Block());
    }
}
