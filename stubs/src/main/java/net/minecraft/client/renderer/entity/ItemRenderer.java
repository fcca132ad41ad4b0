package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's ItemRenderer: draws an item as a half-block box named after it. */
public class ItemRenderer {
    private static final ModelPart BOX = new ModelPart(List.of(new float[] {-4, -4, -4, 4, 4, 4}), Map.of());

    public void renderStatic(ItemStack stack, ItemDisplayContext context, int light, int overlay,
                             PoseStack pose, MultiBufferSource buffers, Level level, int seed) {
        if (stack.m_41619_()) return;
        // Display context, level and seed are ignored and every item draws the same fixed box,
        // unlike Minecraft, which draws the item's baked model.
        BOX.render(pose, buffers.getBuffer(RenderType.item(String.valueOf(stack.m_41720_()))), light, overlay);
    }

    public void m_269128_(ItemStack stack, ItemDisplayContext context, int light, int overlay,
                          PoseStack pose, MultiBufferSource buffers, Level level, int seed) {
        renderStatic(stack, context, light, overlay, pose, buffers, level, seed);
    }
}
