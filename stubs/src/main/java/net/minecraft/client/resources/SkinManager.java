package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

/** Stand-in for Minecraft's SkinManager: reports the textures registered for a profile. */
// Nothing can be downloaded here: a profile's textures are those given to register; registerSkins
// reports each of them to the callback at once, and nothing for a profile with none (as the game
// does for a profile without textures).
public class SkinManager {
    private record Known(ResourceLocation location, MinecraftProfileTexture texture) {}

    private final Map<UUID, Map<MinecraftProfileTexture.Type, Known>> textures = new ConcurrentHashMap<>();

    public void register(UUID profile, MinecraftProfileTexture.Type type, ResourceLocation location,
                         MinecraftProfileTexture texture) {
        textures.computeIfAbsent(profile, id -> new EnumMap<>(MinecraftProfileTexture.Type.class))
                .put(type, new Known(location, texture));
    }

    public void registerSkins(GameProfile profile, SkinTextureCallback callback, boolean requireSecure) {
        Map<MinecraftProfileTexture.Type, Known> known = profile.getId() == null ? null : textures.get(profile.getId());
        if (known == null) return;
        new EnumMap<>(known).forEach((type, k) -> callback.onSkinTextureAvailable(type, k.location(), k.texture()));
    }

    public void m_118817_(GameProfile profile, SkinTextureCallback callback, boolean requireSecure) {
        registerSkins(profile, callback, requireSecure);
    }

    @FunctionalInterface
    public interface SkinTextureCallback {
        void onSkinTextureAvailable(MinecraftProfileTexture.Type type, ResourceLocation location,
                                    MinecraftProfileTexture texture);
    }
}
