package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;

/** Stand-in for Forge's ForgeRegistry: Forge's view of one of the game's registries. */
public class ForgeRegistry<V> {
    private final Registry<V> registry;

    public ForgeRegistry(Registry<V> registry) {
        this.registry = registry;
    }

    /** The entry with this id, or null when none is registered. */
    public V getValue(ResourceLocation id) {
        return registry.get(id);
    }

    /** The id of this entry, or null when it is not registered. */
    public ResourceLocation getKey(V value) {
        return registry.getKey(value);
    }
}
