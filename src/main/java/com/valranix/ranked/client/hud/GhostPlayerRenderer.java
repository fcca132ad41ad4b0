/*
 * Draws a recorded player as a skinned player model at one replay position sample, with a walk
 * cycle, attack swing, sneak pose, armour, held items, cape, wings and a spinning crown. render
 * gets the skin from GhostSkin and advances the per-player state in ANIMS from the distance
 * covered over the last 200 ms of replay. It then poses the model and draws each layer under one
 * pose-stack push. The two player models and the elytra parts are baked on first use and shared by
 * every ghost, so each pose call rewrites every rotation and offset it relies on.
 */
package com.valranix.ranked.client.hud;

import com.valranix.ranked.cosmetics.PlayerCosmetics;
import com.valranix.ranked.replay.ReplayData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

public final class GhostPlayerRenderer {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final float MODEL_Y_OFFSET = -1.501f;
    /**
     * Horizontal speed in blocks per second at which swingAmount hits its cap of 1; below it the
     * scale is linear, e.g. 2 blocks/s gives 0.5.
     */
    private static final double FULL_SWING_SPEED = 4.0;
    private static final long VELOCITY_WINDOW_MS = 200;
    /**
     * Length in replay milliseconds of one attack swing cycle.
     */
    private static final double SWING_PERIOD_MS = 400;
    private static final ResourceLocation ELYTRA_TEXTURE =
            new ResourceLocation("textures/entity/elytra.png");
    /**
     * Filled on first use by model() and wingPart() and reused afterwards; pose state left by one
     * ghost stays on the shared object until overwritten.
     */
    @Nullable private static PlayerModel<LivingEntity> classicModel = null;
    @Nullable private static PlayerModel<LivingEntity> slimModel = null;
    @Nullable private static ModelPart elytraRoot = null;
    /**
     * limbSwing is the accumulated walk phase, swingAmount the 0..1 stride strength, and
     * lastCursorMs the replay time seen on the previous call, used for frame deltas and the attack
     * phase.
     */
    private static final class Anim { float limbSwing = 0f; float swingAmount = 0f; double lastCursorMs = 0; }
    private static final Map<String, Anim> ANIMS = new HashMap<>();
    private GhostPlayerRenderer() {}
    /**
     * Clears walk state plus the skin and equipment caches, so a new replay starts from a still
     * pose.
     */
    public static void reset() { ANIMS.clear(); GhostSkin.reset(); GhostEquipment.reset(); }
    public static void render(PoseStack ps, Vec3 camera, ReplayData data,
                              ReplayData.PosSample s, double replayMs,
                              String playerName, String playerUuid,
                              PlayerCosmetics cosmetics) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        GhostSkin.Resolved skin = GhostSkin.resolve(playerUuid, playerName);
        PlayerModel<LivingEntity> model = model(mc, skin.slim());
        // A null model means baking failed; the ghost is skipped this call and baking is tried
        // again next time.
        if (model == null) return;
        Anim anim = ANIMS.computeIfAbsent(playerUuid, k -> new Anim());
        // Must run before poseModel, which reads the lastCursorMs this call sets to replayMs.
        advanceLimbSwing(anim, data, s, replayMs);
        ResourceLocation texture = skin.skin();
        int light = LevelRenderer.getLightColor(mc.level,
                BlockPos.containing(s.x, s.y + 1.0, s.z));
        ps.pushPose();
        ps.translate(s.x - camera.x, s.y - camera.y, s.z - camera.z);
        ps.mulPose(Axis.YP.rotationDegrees(180f - s.yaw));
        // Flips X and Y so the model, built with Y pointing down, stands upright.
        ps.scale(-1f, -1f, 1f);
        ps.translate(0f, MODEL_Y_OFFSET, 0f);
        poseModel(model, s, anim);
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer vc = buffers.getBuffer(RenderType.entityTranslucent(texture));
        model.renderToBuffer(ps, vc, light, OverlayTexture.NO_OVERLAY, 1f, 1f, 1f, 1f);
        ReplayData.Equipment eq = data.equipmentAt(replayMs);
        if (!eq.isEmpty()) {
            GhostEquipment.renderArmor(mc, ps, buffers, model, eq, light);
            GhostEquipment.renderHands(mc, ps, buffers, model, eq, light);
        }
        // A cosmetic cape takes precedence over the skin profile's cape; with neither, no cape is
        // drawn.
        ResourceLocation capeTex = cosmetics.capeTexture();
        if (capeTex == null) capeTex = skin.cape();
        if (capeTex != null) renderCape(ps, buffers, model, capeTex, light, anim);
        if (cosmetics.hasWings()) renderWings(mc, ps, buffers, light);
        buffers.endBatch();
        ps.popPose();
        // Drawn after popPose because renderCrown applies its own camera-relative translation,
        // free of the yaw, flip and offset above.
        if (cosmetics.hasCrown()) renderCrown(mc, ps, camera, s);
    }
    private static void poseModel(PlayerModel<LivingEntity> m, ReplayData.PosSample s, Anim a) {
        m.setAllVisible(true);
        m.young = false;
        m.crouching = false;
        m.riding = false;
        m.attackTime = 0f;
        // Legs swing in opposite phase (swing2 is shifted by pi) scaled by swingAmount, so at
        // swingAmount 0 the legs and arms get no walk rotation.
        float swing = Mth.cos(a.limbSwing * 0.6662f) * 1.4f * a.swingAmount;
        float swing2 = Mth.cos(a.limbSwing * 0.6662f + (float) Math.PI) * 1.4f * a.swingAmount;
        m.rightLeg.xRot = swing;
        m.leftLeg.xRot = swing2;
        m.rightLeg.yRot = 0f;
        m.leftLeg.yRot = 0f;
        m.rightLeg.zRot = 0f;
        m.leftLeg.zRot = 0f;
        // Each arm takes the opposite leg's angle at three quarters amplitude.
        m.leftArm.xRot = swing * 0.75f;
        m.rightArm.xRot = swing2 * 0.75f;
        m.leftArm.yRot = 0f;
        m.rightArm.yRot = 0f;
        m.leftArm.zRot = -0.05f;
        m.rightArm.zRot = 0.05f;
        // Only pitch goes on the head; yaw is already applied to the whole model in render.
        m.head.xRot = s.pitch * Mth.DEG_TO_RAD;
        m.head.yRot = 0f;
        m.head.zRot = 0f;
        m.body.xRot = 0f;
        m.body.yRot = 0f;
        m.body.zRot = 0f;
        if (s.isSwinging()) {
            // Attack swing driven by the replay cursor, one strike per period
            float t = (float) ((a.lastCursorMs % SWING_PERIOD_MS) / SWING_PERIOD_MS);
            float k = Mth.sin(t * (float) Math.PI);
            m.rightArm.xRot = -1.2f * k + m.rightArm.xRot * (1f - k);
            m.rightArm.zRot = 0.05f - 0.2f * k;
            m.attackTime = k;
        }
        if (s.isSneaking()) {
            m.crouching = true;
            m.body.xRot = 0.5f;
            // Added after the attack blend, so the sneak lean stacks on a swing.
            m.rightArm.xRot += 0.4f;
            m.leftArm.xRot += 0.4f;
            m.rightLeg.z = 4.0f;
            m.leftLeg.z = 4.0f;
            m.rightLeg.y = 12.2f;
            m.leftLeg.y = 12.2f;
            m.head.y = 4.2f;
            m.body.y = 3.2f;
            m.leftArm.y = 5.2f;
            m.rightArm.y = 5.2f;
        } else {
            // Written explicitly to undo sneak offsets left on the shared model by an earlier
            // sneaking ghost or frame.
            m.rightLeg.z = 0.1f;
            m.leftLeg.z = 0.1f;
            m.rightLeg.y = 12.0f;
            m.leftLeg.y = 12.0f;
            m.head.y = 0.0f;
            m.body.y = 0.0f;
            m.rightArm.y = 2.0f;
            m.leftArm.y = 2.0f;
        }
        // Copied last so the hat and the outer skin layer follow the final pose, including the
        // sneak offset.
        m.hat.copyFrom(m.head);
        m.jacket.copyFrom(m.body);
        m.leftSleeve.copyFrom(m.leftArm);
        m.rightSleeve.copyFrom(m.rightArm);
        m.leftPants.copyFrom(m.leftLeg);
        m.rightPants.copyFrom(m.rightLeg);
    }
    /**
     * Speed is the horizontal distance from the sample 200 ms earlier (clamped at replay time 0)
     * to the current one, divided by 0.2 s; e.g. 0.8 blocks gives 4 blocks/s and swingAmount 1. No
     * earlier sample or a dimension change leaves speed 0, stopping the legs.
     */
    private static void advanceLimbSwing(Anim a, ReplayData data, ReplayData.PosSample s, double replayMs) {
        ReplayData.PosSample prev = data.positionAt(Math.max(0, replayMs - VELOCITY_WINDOW_MS));
        double horizontalSpeed = 0.0;
        if (prev != null && prev.dimension.equals(s.dimension)) {
            double dx = s.x - prev.x;
            double dz = s.z - prev.z;
            horizontalSpeed = Math.sqrt(dx * dx + dz * dz) / (VELOCITY_WINDOW_MS / 1000.0);
        }
        a.swingAmount = (float) Math.min(1.0, horizontalSpeed / FULL_SWING_SPEED);
        // lastCursorMs is updated even when the delta is discarded; a small backward step gives a
        // negative delta and runs the walk phase backwards.
        double deltaMs = replayMs - a.lastCursorMs;
        a.lastCursorMs = replayMs;
        // Large jumps (seeking) do not advance the limb animation
        if (Math.abs(deltaMs) < 1000.0) a.limbSwing += (float) (deltaMs / 1000.0) * a.swingAmount * 12f;
    }
    private static void renderCape(PoseStack ps, MultiBufferSource.BufferSource buffers,
            PlayerModel<LivingEntity> model, ResourceLocation cape, int light, Anim a) {
        ps.pushPose();
        ps.translate(0f, 0f, 0.125f);
        // The cloak tilts 6 degrees at rest and up to 18 degrees at full stride speed.
        ps.mulPose(Axis.XP.rotationDegrees(6f + a.swingAmount * 12f));
        ps.mulPose(Axis.YP.rotationDegrees(180f));
        model.renderCloak(ps, buffers.getBuffer(RenderType.entitySolid(cape)), light,
                OverlayTexture.NO_OVERLAY);
        ps.popPose();
    }
    /**
     * The left wing mirrors the right by negating yaw and roll; both go into one no-cull cutout
     * buffer. Missing elytra parts skip the wings entirely.
     */
    private static void renderWings(Minecraft mc, PoseStack ps,
            MultiBufferSource.BufferSource buffers, int light) {
        ModelPart left = wingPart(mc, "left_wing");
        ModelPart right = wingPart(mc, "right_wing");
        if (left == null || right == null) return;
        right.xRot = 0.2617994f;
        right.yRot = 0.2617994f;
        right.zRot = -0.2617994f;
        left.xRot = right.xRot;
        left.yRot = -right.yRot;
        left.zRot = -right.zRot;
        ps.pushPose();
        ps.translate(0f, 0f, 0.125f);
        VertexConsumer wing = buffers.getBuffer(RenderType.armorCutoutNoCull(ELYTRA_TEXTURE));
        left.render(ps, wing, light, OverlayTexture.NO_OVERLAY);
        right.render(ps, wing, light, OverlayTexture.NO_OVERLAY);
        ps.popPose();
    }
    private static void renderCrown(Minecraft mc, PoseStack ps, Vec3 camera, ReplayData.PosSample s) {
        ps.pushPose();
        ps.translate(s.x - camera.x, s.y + 2.05 - camera.y, s.z - camera.z);
        // e.g. a clock value of 9000 gives 1000 / 4000 = 0.25, a 90-degree turn; the spin uses
        // wall-clock time, so it keeps turning while the replay is paused.
        float t = (System.currentTimeMillis() % 4000L) / 4000f;
        ps.mulPose(Axis.YP.rotationDegrees(t * 360f));
        ps.scale(0.55f, 0.55f, 0.55f);
        mc.getItemRenderer().renderStatic(new ItemStack(Items.GOLD_INGOT),
                ItemDisplayContext.GROUND,
                LevelRenderer.getLightColor(mc.level, BlockPos.containing(s.x, s.y + 2.0, s.z)),
                OverlayTexture.NO_OVERLAY, ps, mc.renderBuffers().bufferSource(), mc.level, 0);
        mc.renderBuffers().bufferSource().endBatch();
        ps.popPose();
    }
    /**
     * Chooses the slim-armed or classic model to match the skin; an exception while baking is
     * logged and returns null, leaving the field empty so a later call retries.
     */
    @Nullable private static PlayerModel<LivingEntity> model(Minecraft mc, boolean slim) {
        try {
            if (slim) {
                if (slimModel == null) slimModel = new PlayerModel<>(
                        mc.getEntityModels().bakeLayer(ModelLayers.PLAYER_SLIM), true);
                return slimModel;
            }
            if (classicModel == null) classicModel = new PlayerModel<>(
                    mc.getEntityModels().bakeLayer(ModelLayers.PLAYER), false);
            return classicModel;
        } catch (Exception e) {
            LOGGER.error("Modele de joueur indisponible pour le fantome : {}", e.getMessage());
            return null;
        }
    }
    /**
     * Bakes the elytra layer once and returns its named child; any exception, such as from a bake
     * failure or an absent child name, is logged at debug level and yields null.
     */
    @Nullable private static ModelPart wingPart(Minecraft mc, String name) {
        try {
            if (elytraRoot == null) elytraRoot = mc.getEntityModels().bakeLayer(ModelLayers.ELYTRA);
            return elytraRoot.getChild(name);
        } catch (Exception e) {
            LOGGER.debug("Modele d'ailes indisponible : {}", e.getMessage());
            return null;
        }
    }
}
