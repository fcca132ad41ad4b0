package net.minecraft.client.renderer.texture;

/** Stand-in for Minecraft's OverlayTexture: only the "no overlay" constant the mod uses. */
public class OverlayTexture {
    public static final int NO_OVERLAY = 10 << 16;
    public static final int f_118083_ = NO_OVERLAY;
}
