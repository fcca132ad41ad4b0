package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

/** Stand-in for Minecraft's HumanoidModel: head, hat, body, arms and legs (only what the mod calls). */
// Each part is one object reachable under its readable and its SRG name.
public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
    public final ModelPart head, hat, body, rightArm, leftArm, rightLeg, leftLeg;
    public final ModelPart f_102808_, f_102809_, f_102810_, f_102811_, f_102812_, f_102813_, f_102814_;
    public boolean crouching;
    private final List<ModelPart> parts;

    public HumanoidModel(ModelPart root) {
        f_102808_ = head = root.getChild("head");
        f_102809_ = hat = root.getChild("hat");
        f_102810_ = body = root.getChild("body");
        f_102811_ = rightArm = root.getChild("right_arm");
        f_102812_ = leftArm = root.getChild("left_arm");
        f_102813_ = rightLeg = root.getChild("right_leg");
        f_102814_ = leftLeg = root.getChild("left_leg");
        parts = List.of(head, hat, body, rightArm, leftArm, rightLeg, leftLeg);
    }

    public void setAllVisible(boolean visible) {
        for (ModelPart part : parts) part.f_104207_ = visible;
    }

    public void m_8009_(boolean visible) { setAllVisible(visible); }

    /** Moves the pose to the given arm's joint (translateToHand). */
    public void m_6002_(HumanoidArm arm, PoseStack pose) {
        (arm == HumanoidArm.LEFT ? leftArm : rightArm).m_104299_(pose);
    }

    /** Copies the animation state and every part's pose onto the other model (copyPropertiesTo). */
    public void m_102872_(HumanoidModel<T> other) {
        other.attackTime = attackTime;
        other.riding = riding;
        other.young = young;
        other.crouching = crouching;
        for (int i = 0; i < parts.size(); i++) other.parts.get(i).copyFrom(parts.get(i));
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer consumer, int light, int overlay,
                               float r, float g, float b, float a) {
        for (ModelPart part : parts) part.render(pose, consumer, light, overlay, r, g, b, a);
    }
}
