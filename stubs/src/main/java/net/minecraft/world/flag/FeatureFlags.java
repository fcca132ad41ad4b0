package net.minecraft.world.flag;

import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;

/** Stand-in for Minecraft's FeatureFlags: only what the mod calls. */
public class FeatureFlags {
    /** The flags every world has. */
    public static final FeatureFlagSet VANILLA_SET = new FeatureFlagSet(Set.of("minecraft:vanilla"));
    /** The flag registry. */
    public static final Registry f_244280_ = new Registry();

    public static final class Registry {
        /** The flag ids of a set. */
        public Set<ResourceLocation> m_245829_(FeatureFlagSet set) {
            Set<ResourceLocation> out = new LinkedHashSet<>();
            for (String id : set.ids()) out.add(new ResourceLocation(id));
            return out;
        }
    }
}
