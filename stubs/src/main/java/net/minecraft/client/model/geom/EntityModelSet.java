package net.minecraft.client.model.geom;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for Minecraft's EntityModelSet: bakes the part trees of the layers the mod uses. */
public class EntityModelSet {
    public ModelPart bakeLayer(ModelLayerLocation layer) {
        Map<String, ModelPart> parts = new LinkedHashMap<>();
        // Only these four layers are built, from fixed boxes; the armor layers get the same box
        // sizes as the main layer, where the game inflates them, and they have no sleeves, pants,
        // jacket or cloak.
        switch (layer.model() + "#" + layer.layer()) {
            case "elytra#main" -> {
                parts.put("left_wing", part(5, 0, 0, -10, 0, 0, 0, 20, 2));
                parts.put("right_wing", part(-5, 0, 0, 0, 0, 0, 10, 20, 2));
            }
            case "player#main", "player_slim#main", "player#inner_armor", "player#outer_armor" -> {
                float arm = layer.model().equals("player_slim") ? 3 : 4;
                parts.put("head", part(0, 0, 0, -4, -8, -4, 4, 0, 4));
                parts.put("hat", part(0, 0, 0, -4, -8, -4, 4, 0, 4));
                parts.put("body", part(0, 0, 0, -4, 0, -2, 4, 12, 2));
                parts.put("right_arm", part(-5, 2, 0, 1 - arm, -2, -2, 1, 10, 2));
                parts.put("left_arm", part(5, 2, 0, -1, -2, -2, arm - 1, 10, 2));
                parts.put("right_leg", part(-2, 12, 0.1f, -2, 0, -2, 2, 12, 2));
                parts.put("left_leg", part(2, 12, 0.1f, -2, 0, -2, 2, 12, 2));
                if (layer.layer().equals("main")) {
                    parts.put("left_sleeve", part(5, 2, 0, -1, -2, -2, arm - 1, 10, 2));
                    parts.put("right_sleeve", part(-5, 2, 0, 1 - arm, -2, -2, 1, 10, 2));
                    parts.put("left_pants", part(2, 12, 0.1f, -2, 0, -2, 2, 12, 2));
                    parts.put("right_pants", part(-2, 12, 0.1f, -2, 0, -2, 2, 12, 2));
                    parts.put("jacket", part(0, 0, 0, -4, 0, -2, 4, 12, 2));
                    parts.put("cloak", part(0, 0, 0, -5, 0, -1, 5, 16, 0));
                }
            }
            default -> throw new IllegalArgumentException("No model for layer " + layer);
        }
        return new ModelPart(List.of(), parts);
    }

    public ModelPart m_171103_(ModelLayerLocation layer) { return bakeLayer(layer); }

    private static ModelPart part(float x, float y, float z, float... box) {
        ModelPart part = new ModelPart(List.of(box), Map.of());
        part.x = x;
        part.y = y;
        part.z = z;
        return part;
    }
}
