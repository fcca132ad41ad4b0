package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

/** Stand-in for Minecraft's PlayerModel: the humanoid parts plus the cloak (only what the mod calls). */
public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
    private final ModelPart cloak;

    public PlayerModel(ModelPart root, boolean slim) {
        super(root);
        cloak = root.getChild("cloak");
    }

    public void renderCloak(PoseStack pose, VertexConsumer consumer, int light, int overlay) {
        cloak.render(pose, consumer, light, overlay);
    }

    public void m_103411_(PoseStack pose, VertexConsumer consumer, int light, int overlay) {
        renderCloak(pose, consumer, light, overlay);
    }
}
