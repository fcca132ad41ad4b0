package net.minecraft.client.model.geom;

/** Stand-in for Minecraft's ModelLayerLocation: a model name and one of its layers. */
public record ModelLayerLocation(String model, String layer) {
    @Override
    public String toString() { return "minecraft:" + model + "#" + layer; }
}
