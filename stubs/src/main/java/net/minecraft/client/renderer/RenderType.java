package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

/** Stand-in for Minecraft's RenderType: a named kind of drawing (only what the mod calls). */
public class RenderType {
    private static final RenderType LINES = new RenderType("lines");
    private final String name;

    protected RenderType(String name) { this.name = name; }

    public static RenderType lines() { return LINES; }

    public static RenderType entitySolid(ResourceLocation texture) { return textured("entity_solid", texture); }

    public static RenderType entityTranslucent(ResourceLocation texture) { return textured("entity_translucent", texture); }

    public static RenderType armorCutoutNoCull(ResourceLocation texture) { return textured("armor_cutout_no_cull", texture); }

    /** Items have no textures here: the type is named after the item. */
    public static RenderType item(String item) { return new RenderType("item(" + item + ")"); }

    public static RenderType m_110504_() { return lines(); }
    public static RenderType m_110446_(ResourceLocation texture) { return entitySolid(texture); }
    public static RenderType m_110431_(ResourceLocation texture) { return armorCutoutNoCull(texture); }

    private static RenderType textured(String kind, ResourceLocation texture) {
        return new RenderType(kind + "(" + texture + ")");
    }

    /**
     * Types are equal when their names match, so repeated calls with one texture give equal keys;
     * Minecraft caches its textured types instead.
     */
    @Override
    public boolean equals(Object o) { return o instanceof RenderType t && t.name.equals(name); }

    @Override
    public int hashCode() { return name.hashCode(); }

    @Override
    public String toString() { return name; }
}
