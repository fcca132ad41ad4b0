package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/** Stand-in for Minecraft's LivingEntityRenderer: a model and its layers. */
// render flips the pose into model space, draws the model (unless the entity is invisible) with
// its texture, then runs every layer in order.
public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>>
        implements RenderLayerParent<T, M> {
    public final List<RenderLayer<T, M>> layers = new ArrayList<>();
    protected final M model;

    protected LivingEntityRenderer(M model) { this.model = model; }

    public final boolean m_115326_(RenderLayer<T, M> layer) { return layers.add(layer); }

    @Override
    public M m_7200_() { return model; }

    public abstract ResourceLocation getTextureLocation(T entity);

    public void render(T entity, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        pose.pushPose();
        pose.scale(-1f, -1f, 1f);
        pose.translate(0f, -1.501f, 0f);
        if (!entity.m_20145_()) {
            model.renderToBuffer(pose, buffers.getBuffer(RenderType.entityTranslucent(getTextureLocation(entity))),
                    light, OverlayTexture.NO_OVERLAY, 1f, 1f, 1f, 1f);
        }
        for (RenderLayer<T, M> layer : layers) {
            // Limb swing, age and head angles are passed as 0 and layers run for spectators too,
            // unlike Minecraft, which computes those values and skips layers for spectators.
            layer.m_6494_(pose, buffers, light, entity, 0f, 0f, partialTick, 0f, 0f, 0f);
        }
        pose.popPose();
    }
}
