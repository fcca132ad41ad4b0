package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.common.MinecraftForge;

/** Stand-in for Minecraft's PlayerRenderer: the player model (classic or slim) with its layers. */
public class PlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public PlayerRenderer(EntityModelSet models, boolean slim) {
        super(new PlayerModel<>(models.bakeLayer(slim ? ModelLayers.PLAYER_SLIM : ModelLayers.PLAYER), slim));
    }

    /** As with Forge, RenderPlayerEvent.Pre is posted first and cancelling it skips the player. */
    @Override
    public void render(AbstractClientPlayer player, float partialTick, PoseStack pose, MultiBufferSource buffers,
                       int light) {
        if (MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Pre(player))) return;
        // Unlike Forge, no RenderPlayerEvent.Post is posted once the player is drawn.
        super.render(player, partialTick, pose, buffers, light);
    }

    @Override
    public ResourceLocation getTextureLocation(AbstractClientPlayer player) {
        return player.getSkinTextureLocation();
    }
}
