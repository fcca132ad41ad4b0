package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/** Stand-in for Minecraft's DefaultPlayerSkin: the wide or slim default skin a UUID falls back to. */
public class DefaultPlayerSkin {
    private static final ResourceLocation WIDE = new ResourceLocation("textures/entity/player/wide/steve.png");
    private static final ResourceLocation SLIM = new ResourceLocation("textures/entity/player/slim/alex.png");

    public static ResourceLocation getDefaultSkin() { return WIDE; }

    public static ResourceLocation getDefaultSkin(UUID uuid) { return slim(uuid) ? SLIM : WIDE; }

    public static String getSkinModelName(UUID uuid) { return slim(uuid) ? "slim" : "default"; }

    public static ResourceLocation m_118626_() { return getDefaultSkin(); }

    public static ResourceLocation m_118627_(UUID uuid) { return getDefaultSkin(uuid); }

    /**
     * Only two skins here, chosen by hash parity; the game picks among more default skins.
     */
    private static boolean slim(UUID uuid) { return (uuid.hashCode() & 1) == 1; }
}
