package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.entity.Entity;

/** Stand-in for Minecraft's EntityModel: a model drawn into a vertex consumer. */
public abstract class EntityModel<T extends Entity> {
    public float attackTime;
    public boolean riding;
    /**
     * young starts false in this stub, unlike Minecraft's EntityModel, where it starts true.
     */
    public boolean young;

    public abstract void renderToBuffer(PoseStack pose, VertexConsumer consumer, int light, int overlay,
                                        float r, float g, float b, float a);

    public void m_7695_(PoseStack pose, VertexConsumer consumer, int light, int overlay,
                        float r, float g, float b, float a) {
        renderToBuffer(pose, consumer, light, overlay, r, g, b, a);
    }
}
