package net.minecraft.client.renderer.entity;

import java.util.Map;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;

import org.joml.Quaternionf;

/** Stand-in for Minecraft's EntityRenderDispatcher: camera orientation and player renderers. */
// The player renderers are keyed by skin model name ("default", "slim").
public class EntityRenderDispatcher {
    public final Quaternionf cameraOrientation = new Quaternionf();
    private final Map<String, PlayerRenderer> playerRenderers;

    public EntityRenderDispatcher(EntityModelSet models) {
        playerRenderers = Map.of("default", new PlayerRenderer(models, false), "slim", new PlayerRenderer(models, true));
    }

    public Map<String, PlayerRenderer> getSkinMap() { return playerRenderers; }

    public Quaternionf m_253208_() { return cameraOrientation; }
}
