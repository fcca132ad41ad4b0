package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

/** Stand-in for Forge's VanillaGuiOverlay: the game's own HUD overlays. */
public enum VanillaGuiOverlay {
    HOTBAR("hotbar");

    private final NamedGuiOverlay type;

    VanillaGuiOverlay(String path) {
        type = new NamedGuiOverlay(new ResourceLocation("minecraft", path));
    }

    public ResourceLocation id() {
        return type.id();
    }

    /** The overlay the HUD posts its RenderGuiOverlayEvents with. */
    public NamedGuiOverlay type() {
        return type;
    }
}
