/*
 * Draws a player's cosmetics on top of the player model. These are a cape using a received
 * texture, two elytra wing planes and a rotating item above the head. On each call, render
 * resolves which UUID to look up (none for a replay session camera, the recorded id for a replay
 * ghost, the entity's own id otherwise). It then reads that player's entry from CosmeticCache and
 * draws only the pieces that entry enables. The elytra model root is static and lazily loaded, so
 * every instance of this layer shares one set of wing parts.
 */
package com.valranix.ranked.client.hud;

import com.valranix.ranked.cosmetics.CosmeticCache;
import com.valranix.ranked.cosmetics.PlayerCosmetics;
import com.valranix.ranked.replay.packet.ReplayCameraView;
import com.valranix.ranked.replay.packet.ReplayGhostPlayer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.slf4j.Logger;

/**
 * Rendu des cosmetiques sur le modele du joueur : cape (texture recue), ailes
 * d'elytres (modele vanilla) et couronne (tete).
 */
public class CosmeticLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final ResourceLocation ELYTRA_TEXTURE =
            new ResourceLocation("textures/entity/elytra.png");

    /** Angle de repli des ailes. */
    private static final float WING_ANGLE = (float) (Math.PI / 12.0);

    /**
     * Shared by every CosmeticLayer instance and loaded on the first wing render; if loading
     * throws it stays null, so the next wing render tries again.
     */
    @Nullable
    private static ModelPart elytraRoot = null;

    public CosmeticLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light,
                       AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                       float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // When either player check is true, the method returns before any cache lookup, so nothing
        // is drawn for that player.
        if (player.m_20145_() || player.m_5833_()) {
            return;
        }

        // A null result means a replay session camera avatar, which never wears cosmetics.
        UUID lookup = wearer(player);
        if (lookup == null) {
            return;
        }
        // Looked up on every render call, so cache changes show up on the next frame without
        // re-registering the layer.
        PlayerCosmetics cosmetics = CosmeticCache.forPlayer(lookup);
        if (cosmetics.isEmpty()) {
            return;
        }

        // Cape, wings and crown are tested independently, so any combination can appear and each
        // piece manages its own pose state.
        ResourceLocation cape = cosmetics.capeTexture();
        if (cape != null) {
            renderCape(pose, buffers, cape, light, player, partialTick);
        }
        if (cosmetics.hasWings()) {
            renderWings(pose, buffers, light);
        }
        if (cosmetics.hasCrown()) {
            renderCrown(pose, buffers, light);
        }
    }

    /** Null pour un avatar de camera replay. */
    @Nullable
    private static UUID wearer(AbstractClientPlayer player) {
        // The camera check runs before the ghost check, so a player that passes it returns null
        // even if it is also a ReplayGhostPlayer.
        if (ReplayCameraView.isSessionCamera(player)) {
            return null;
        }
        if (player instanceof ReplayGhostPlayer ghost) {
            // Replay ghosts use the id recorded in the replay, so a replayed player shows the
            // cosmetics of the recorded player rather than those of the ghost entity.
            return ghost.recordedId();
        }
        return player.m_20148_();
    }

    /**
     * Plan de cape calque sur le repere du modele vanilla : mouvement derive de
     * la vitesse, de la marche et de la pose accroupie.
     */
    private void renderCape(PoseStack pose, MultiBufferSource buffers, ResourceLocation cape,
                            int light, AbstractClientPlayer player, float partialTick) {
        pose.m_85836_();
        // Pushes the cape 0.125 along z, behind the body; renderWings applies the same offset.
        pose.m_252880_(0.0F, 0.0F, 0.125F);

        // For each axis, one pair of interpolated values is subtracted from another, giving the
        // offset that swings the cape.
        double dx = Mth.m_14139_(partialTick, player.f_36102_, player.f_36105_)
                - Mth.m_14139_(partialTick, player.f_19854_, player.m_20185_());
        double dy = Mth.m_14139_(partialTick, player.f_36103_, player.f_36106_)
                - Mth.m_14139_(partialTick, player.f_19855_, player.m_20186_());
        double dz = Mth.m_14139_(partialTick, player.f_36104_, player.f_36075_)
                - Mth.m_14139_(partialTick, player.f_19856_, player.m_20189_());

        // Interpolates body rotation by partialTick, for example 10 and 20 with partialTick 0.5
        // give 15 degrees, then converts it to radians for sin and cos.
        float bodyRot = player.f_20884_ + (player.f_20883_ - player.f_20884_) * partialTick;
        double sin = Mth.m_14031_(bodyRot * ((float) Math.PI / 180F));
        double cos = -Mth.m_14089_(bodyRot * ((float) Math.PI / 180F));

        // Vertical lift is dy times 10 with bounds -6 and 32; backward and sideways are scaled by
        // 100 with bounds 0 to 150 and -20 to 20.
        float vertical = Mth.m_14036_((float) dy * 10.0F, -6.0F, 32.0F);
        // Projects the offset onto the body's facing, for example a projection of 0.5 gives 50
        // degrees of backward swing.
        float backward = Mth.m_14036_((float) (dx * sin + dz * cos) * 100.0F, 0.0F, 150.0F);
        float sideways = Mth.m_14036_((float) (dx * cos - dz * sin) * 100.0F, -20.0F, 20.0F);
        float bob = Mth.m_14179_(partialTick, player.f_36099_, player.f_36100_);
        // Adds a walking bob term whose amplitude is 32 times the interpolated bob factor.
        vertical += Mth.m_14031_(
                Mth.m_14179_(partialTick, player.f_19867_, player.f_19787_) * 6.0F) * 32.0F * bob;
        if (player.m_6047_()) {
            vertical += 25.0F;
        }

        // The first tilt is 6 + backward/2 + vertical, for example backward 50 and vertical 0 give
        // 31 degrees.
        pose.m_252781_(Axis.f_252529_.m_252977_(6.0F + backward / 2.0F + vertical));
        pose.m_252781_(Axis.f_252403_.m_252977_(sideways / 2.0F));
        // Half the sideways value goes to one axis, and 180 minus that half to the other, so the
        // plane faces away from the body.
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - sideways / 2.0F));

        this.m_117386_().m_103411_(pose,
                buffers.m_6299_(RenderType.m_110446_(cape)), light, OverlayTexture.f_118083_);
        pose.m_85849_();
    }

    /** Ailes : les deux plans de la couche d'elytres vanilla, au repli standard. */
    private void renderWings(PoseStack pose, MultiBufferSource buffers, int light) {
        // Both parts are looked up by name; if either is missing, neither wing is drawn.
        ModelPart left = wingPart("left_wing");
        ModelPart right = wingPart("right_wing");
        if (left == null || right == null) {
            return;
        }

        // Ailes repliees derriere le dos.
        right.f_104203_ = WING_ANGLE;
        right.f_104204_ = WING_ANGLE;
        right.f_104205_ = -WING_ANGLE;
        // The left wing mirrors the right on the second and third angles. Because these parts are
        // shared, the angles are reset on every call before drawing.
        left.f_104203_ = WING_ANGLE;
        left.f_104204_ = -WING_ANGLE;
        left.f_104205_ = WING_ANGLE;

        pose.m_85836_();
        pose.m_252880_(0.0F, 0.0F, 0.125F);
        // One vertex consumer with the elytra texture serves both wings.
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110431_(ELYTRA_TEXTURE));
        left.m_104301_(pose, consumer, light, OverlayTexture.f_118083_);
        right.m_104301_(pose, consumer, light, OverlayTexture.f_118083_);
        pose.m_85849_();
    }

    /**
     * Couronne : un item vanilla en rotation, place au-dessus de la tete.
     */
    private void renderCrown(PoseStack pose, MultiBufferSource buffers, int light) {
        Minecraft mc = Minecraft.m_91087_();
        pose.m_85836_();
        // The head part's transform is applied first, so the crown follows head movement before
        // being raised 0.55 and scaled to 0.55.
        this.m_117386_().f_102808_.m_104299_(pose);
        pose.m_252880_(0.0F, -0.55F, 0.0F);
        pose.m_85841_(0.55F, 0.55F, 0.55F);
        pose.m_252781_(Axis.f_252403_.m_252977_(180.0F));
        // The spin comes from the wall clock, not partialTick, giving one turn every 4000 ms; a
        // time ending in 1000 ms gives 90 degrees, and all crowns spin in step.
        pose.m_252781_(Axis.f_252436_.m_252977_((System.currentTimeMillis() % 4000L) / 4000.0F * 360.0F));
        // A new ItemStack is built on each render call.
        mc.m_91291_().m_269128_(new ItemStack(Items.f_42417_),
                ItemDisplayContext.GROUND, light, OverlayTexture.f_118083_,
                pose, buffers, mc.f_91073_, 0);
        pose.m_85849_();
    }

    @Nullable
    private static ModelPart wingPart(String part) {
        try {
            // Loaded once on first use and cached in the static field for later calls.
            if (elytraRoot == null) {
                elytraRoot = Minecraft.m_91087_().m_167973_().m_171103_(ModelLayers.f_171141_);
            }
            return elytraRoot.m_171324_(part);
        } catch (Exception e) {
            // Any failure, including a missing part name, is logged at debug level and returns
            // null, so renderWings skips drawing.
            LOGGER.debug("Modele d'ailes indisponible : {}", e.getMessage());
            return null;
        }
    }
}
