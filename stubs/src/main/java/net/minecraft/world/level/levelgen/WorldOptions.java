package net.minecraft.world.level.levelgen;

/** Stand-in for Minecraft's WorldOptions: seed and generation switches (nothing is generated). */
public record WorldOptions(long seed, boolean generateStructures, boolean generateBonusChest) {
}
