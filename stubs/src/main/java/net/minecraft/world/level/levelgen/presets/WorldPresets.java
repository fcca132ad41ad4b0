package net.minecraft.world.level.levelgen.presets;

/** Stand-in for Minecraft's WorldPresets: only what the mod calls. */
public class WorldPresets {
    /** The normal world preset (its id is saved with the world; nothing is generated). */
    public static String m_246552_() { return "minecraft:normal"; }
}
