package net.minecraft.world.flag;

import java.util.Set;

/** Stand-in for Minecraft's FeatureFlagSet: the ids of the enabled feature flags. */
public record FeatureFlagSet(Set<String> ids) {
}
