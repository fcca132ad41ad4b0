package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Stand-in for Minecraft's Registry: values by id, by numeric id and back, in registration order. */
public class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final List<T> byId = new ArrayList<>();
    private final Map<ResourceLocation, T> byLocation = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> locations = new IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /** Adds a value under an id and returns it; an id or value can be registered only once. */
    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        synchronized (registry) {
            if (registry.byLocation.containsKey(id) || registry.locations.containsKey(value)) {
                throw new IllegalStateException("Already registered in " + registry.key.location() + ": " + id);
            }
            registry.byId.add(value);
            registry.byLocation.put(id, value);
            registry.locations.put(value, id);
        }
        return value;
    }

    /** getId: the numeric id, or -1 for an unregistered value. */
    public synchronized int m_7447_(T value) {
        return locations.containsKey(value) ? byId.indexOf(value) : -1;
    }

    /** byId: null when no value has that numeric id. */
    @Nullable
    public synchronized T m_7942_(int id) {
        return id >= 0 && id < byId.size() ? byId.get(id) : null;
    }

    @Nullable
    public synchronized ResourceLocation getKey(T value) {
        return locations.get(value);
    }

    @Nullable
    public synchronized T get(@Nullable ResourceLocation id) {
        return id == null ? null : byLocation.get(id);
    }

    public synchronized Set<ResourceLocation> keySet() {
        return Collections.unmodifiableSet(new java.util.LinkedHashSet<>(byLocation.keySet()));
    }
}
