package net.minecraft.advancements;

import javax.annotation.Nullable;
import net.minecraft.resources.ResourceLocation;

/** Stand-in for Minecraft's Advancement: an id and, for shown advancements, its display info. */
public class Advancement {
    private final ResourceLocation id;
    @Nullable
    private final DisplayInfo display;

    public Advancement(ResourceLocation id, @Nullable DisplayInfo display) {
        this.id = id;
        this.display = display;
    }

    public ResourceLocation m_138327_() {
        return id;
    }

    /** getDisplay: null for hidden (recipe-style) advancements. */
    @Nullable
    public DisplayInfo m_138320_() {
        return display;
    }

    @Override
    public String toString() {
        return "Advancement{" + id + "}";
    }
}
