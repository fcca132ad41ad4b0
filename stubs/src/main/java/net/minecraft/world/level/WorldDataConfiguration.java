package net.minecraft.world.level;

import java.util.List;

/** Stand-in for Minecraft's WorldDataConfiguration: the data packs a world is created with. */
public record WorldDataConfiguration(List<String> enabledPacks) {
    /** Default configuration: the vanilla pack. */
    public static final WorldDataConfiguration f_244649_ = new WorldDataConfiguration(List.of("vanilla"));
}
