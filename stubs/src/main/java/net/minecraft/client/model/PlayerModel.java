package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

/** Stand-in for Minecraft's PlayerModel: the humanoid parts plus the outer skin layer and the cloak (only what the mod calls). */
public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
    public final ModelPart leftSleeve, rightSleeve, leftPants, rightPants, jacket;
    private final ModelPart cloak;

    /**
     * slim is ignored here, unlike the game's PlayerModel, which keeps it; the arm width comes
     * only from the baked layer (3 for player_slim, 4 otherwise).
     */
    public PlayerModel(ModelPart root, boolean slim) {
        super(root);
        leftSleeve = root.getChild("left_sleeve");
        rightSleeve = root.getChild("right_sleeve");
        leftPants = root.getChild("left_pants");
        rightPants = root.getChild("right_pants");
        jacket = root.getChild("jacket");
        cloak = root.getChild("cloak");
    }

    public void renderCloak(PoseStack pose, VertexConsumer consumer, int light, int overlay) {
        cloak.render(pose, consumer, light, overlay);
    }

    public void m_103411_(PoseStack pose, VertexConsumer consumer, int light, int overlay) {
        renderCloak(pose, consumer, light, overlay);
    }
}
