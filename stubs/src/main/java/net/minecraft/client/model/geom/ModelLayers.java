/*
 * Only five layers here; Minecraft's ModelLayers declares every model layer.
 */
package net.minecraft.client.model.geom;

/** Stand-in for Minecraft's ModelLayers: only the layers the mod bakes. */
public class ModelLayers {
    public static final ModelLayerLocation PLAYER = new ModelLayerLocation("player", "main");
    public static final ModelLayerLocation PLAYER_SLIM = new ModelLayerLocation("player_slim", "main");
    public static final ModelLayerLocation ELYTRA = new ModelLayerLocation("elytra", "main");
    public static final ModelLayerLocation f_171141_ = ELYTRA;
    public static final ModelLayerLocation f_171164_ = new ModelLayerLocation("player", "inner_armor");
    public static final ModelLayerLocation f_171165_ = new ModelLayerLocation("player", "outer_armor");
}
