package net.minecraft.world.level.lighting;

/** Stand-in for Minecraft's LevelLightEngine: a level's light engine; no light is computed here. */
public class LevelLightEngine {
}
