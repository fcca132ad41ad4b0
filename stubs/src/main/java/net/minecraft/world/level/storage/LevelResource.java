package net.minecraft.world.level.storage;

/** Stand-in for Minecraft's LevelResource: a path inside a world folder. */
public record LevelResource(String id) {
    /** The world folder itself. */
    public static final LevelResource f_78182_ = new LevelResource(".");
}
