package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

/** Stand-in for Minecraft's TextureManager: the textures registered under a location. */
public class TextureManager {
    private final Map<ResourceLocation, DynamicTexture> textures = new ConcurrentHashMap<>();

    public void register(ResourceLocation location, DynamicTexture texture) { textures.put(location, texture); }

    public void m_118495_(ResourceLocation location, DynamicTexture texture) { register(location, texture); }

    /**
     * An unregistered location gives null here; Minecraft instead loads that location as a texture
     * and registers it.
     */
    public DynamicTexture getTexture(ResourceLocation location) { return textures.get(location); }
}
