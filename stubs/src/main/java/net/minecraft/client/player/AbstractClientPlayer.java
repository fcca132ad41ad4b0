package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/** Stand-in for Minecraft's AbstractClientPlayer: a client-side player with the skin/cape the skin manager knows for it (readable accessors delegate to the SRG ones). */
public abstract class AbstractClientPlayer extends Player {
    private record Look(ResourceLocation location, String model) { }

    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    private Look texture(MinecraftProfileTexture.Type type) {
        Look[] out = new Look[1];
        Minecraft mc = Minecraft.m_91087_();
        if (mc != null) {
            mc.m_91109_().registerSkins(getGameProfile(), (t, location, texture) -> {
                if (t == type && location != null) {
                    out[0] = new Look(location, texture == null ? null : texture.getMetadata("model"));
                }
            }, false);
        }
        return out[0];
    }

    /** Skin texture. */
    public ResourceLocation m_108560_() {
        Look skin = texture(MinecraftProfileTexture.Type.SKIN);
        return skin != null ? skin.location() : DefaultPlayerSkin.m_118627_(m_20148_());
    }

    /** Cape texture, or null. */
    public ResourceLocation m_108561_() {
        Look cape = texture(MinecraftProfileTexture.Type.CAPE);
        return cape != null ? cape.location() : null;
    }

    /** Model name: "slim" or "default". */
    public String m_108564_() {
        Look skin = texture(MinecraftProfileTexture.Type.SKIN);
        if (skin == null) return DefaultPlayerSkin.getSkinModelName(m_20148_());
        return "slim".equals(skin.model()) ? "slim" : "default";
    }

    /** Whether a skin was found for the profile. */
    public boolean m_108559_() { return texture(MinecraftProfileTexture.Type.SKIN) != null; }

    /** Whether a cape is loaded. */
    public boolean m_108555_() { return m_108561_() != null; }

    public ResourceLocation getSkinTextureLocation() { return m_108560_(); }

    public ResourceLocation getCloakTextureLocation() { return m_108561_(); }

    public String getModelName() { return m_108564_(); }

    public boolean isCapeLoaded() { return m_108555_(); }
}
