/*
 * Forge client event handlers for live spectating, each gated on the enabled flag and
 * SpectatorState.isSpectating. During level rendering they draw a green wireframe box and a fading
 * vertical line at every spectated player in the viewer's dimension. The HUD gets a centred banner
 * listing the spectated names, and pressing F opens the spectator dashboard. Positions come from
 * each SpectatedPlayer's interpolation over a one-second window against wall-clock time. enabled
 * is the only state kept here; everything else is read from SpectatorState and Minecraft on each
 * event.
 */
package com.valranix.ranked.client.hud;

import com.valranix.ranked.client.screen.SpectatorDashboardScreen;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "lwranked", value = Dist.CLIENT)
public final class GhostRenderer {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Box size used for every ghost, in blocks.
     */
    private static final float PLAYER_WIDTH = 0.6f;
    private static final float PLAYER_HEIGHT = 1.8f;
    private static final int COLOR_HUD_BG = 0x80000000;
    private static final int COLOR_HUD_TEXT = 0xFFFFFFFF;
    private static final int COLOR_HUD_CYAN = 0xFF55FFFF;
    private static final float GHOST_R = 0.2f;
    private static final float GHOST_G = 1.0f;
    private static final float GHOST_B = 0.2f;
    private static final float GHOST_A = 0.8f;
    /**
     * Length in blocks of the vertical line drawn above each box.
     */
    private static final float BEACON_HEIGHT = 5.0f;
    private static final long INTERPOLATION_DURATION_MS = 1000;

    /**
     * Volatile so a toggle made on any thread is seen by the next render or input event.
     */
    private static volatile boolean enabled = false;

    private GhostRenderer() {}

    public static void setEnabled(boolean enable) {
        enabled = enable;
        if (enable) {
            LOGGER.info("Ghost renderer enabled");
        } else {
            LOGGER.info("Ghost renderer disabled");
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (!enabled) {
            return;
        }

        if (!SpectatorState.isSpectating()) {
            return;
        }

        // The event fires for several stages per frame; drawing only at this one draws each ghost
        // once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }

        String currentDimStr = mc.level.dimension().location().toString();

        Vec3 cameraPos = event.getCamera().getPosition();

        List<SpectatorState.SpectatedPlayer> players = SpectatorState.getPlayers();
        long currentTime = System.currentTimeMillis();

        PoseStack poseStack = event.getPoseStack();

        for (SpectatorState.SpectatedPlayer player : players) {
            // Players in another dimension are skipped; the match is on the level's dimension id
            // string.
            if (!currentDimStr.equals(player.dimension)) {
                continue;
            }

            double x = player.getInterpolatedX(currentTime, INTERPOLATION_DURATION_MS);
            double y = player.getInterpolatedY(currentTime, INTERPOLATION_DURATION_MS);
            double z = player.getInterpolatedZ(currentTime, INTERPOLATION_DURATION_MS);

            renderGhostBox(poseStack, cameraPos, x, y, z);
            renderBeaconLine(poseStack, cameraPos, x, y, z);
        }
    }

    /**
     * The box is centred on x and z with its base at the feet: x = 10 spans 9.7 to 10.3 and y = 64
     * spans 64 to 65.8. Corners are shifted by the camera position, and the lines batch is flushed
     * right after, before the next ghost is queued.
     */
    private static void renderGhostBox(
            PoseStack poseStack, Vec3 cameraPos, double worldX, double worldY, double worldZ) {

        double halfWidth = PLAYER_WIDTH / 2.0;
        AABB box = new AABB(
                worldX - halfWidth, worldY, worldZ - halfWidth,
                worldX + halfWidth, worldY + PLAYER_HEIGHT, worldZ + halfWidth);

        poseStack.pushPose();

        Minecraft mc = Minecraft.getInstance();
        MultiBufferSource.BufferSource bufferSource = mc.renderBuffers().bufferSource();
        VertexConsumer vertexConsumer = bufferSource.getBuffer(RenderType.lines());

        LevelRenderer.renderLineBox(poseStack, vertexConsumer,
                box.minX - cameraPos.x, box.minY - cameraPos.y, box.minZ - cameraPos.z,
                box.maxX - cameraPos.x, box.maxY - cameraPos.y, box.maxZ - cameraPos.z,
                GHOST_R, GHOST_G, GHOST_B, GHOST_A);

        bufferSource.endBatch(RenderType.lines());

        poseStack.popPose();
    }

    /**
     * A single segment from the top of the box straight up BEACON_HEIGHT blocks, fading from alpha
     * 0.8 at the bottom to 0.24 at the top; the lines render type takes a normal per vertex, so
     * each end gets an upward one.
     */
    private static void renderBeaconLine(
            PoseStack poseStack, Vec3 cameraPos, double worldX, double worldY, double worldZ) {

        poseStack.pushPose();

        double relX = worldX - cameraPos.x;
        double relY = worldY + PLAYER_HEIGHT - cameraPos.y;
        double relZ = worldZ - cameraPos.z;

        Minecraft mc = Minecraft.getInstance();
        MultiBufferSource.BufferSource bufferSource = mc.renderBuffers().bufferSource();
        VertexConsumer vertexConsumer = bufferSource.getBuffer(RenderType.lines());

        Matrix4f matrix = poseStack.last().pose();

        vertexConsumer
                .vertex(matrix, (float) relX, (float) relY, (float) relZ)
                .color(GHOST_R, GHOST_G, GHOST_B, GHOST_A)
                .normal(0.0f, 1.0f, 0.0f)
                .endVertex();

        vertexConsumer
                .vertex(matrix, (float) relX, (float) (relY + BEACON_HEIGHT), (float) relZ)
                .color(GHOST_R, GHOST_G, GHOST_B, 0.3f * GHOST_A)
                .normal(0.0f, 1.0f, 0.0f)
                .endVertex();

        bufferSource.endBatch(RenderType.lines());

        poseStack.popPose();
    }

    @SubscribeEvent
    public static void onRenderGuiOverlay(RenderGuiOverlayEvent.Post event) {
        if (!enabled) {
            return;
        }

        if (!SpectatorState.isSpectating()) {
            return;
        }

        // Post fires after every overlay; reacting only to the hotbar draws the banner once per
        // frame.
        if (!event.getOverlay().id().equals(VanillaGuiOverlay.HOTBAR.id())) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        
        if (mc.options.hideGui) {
            return;
        }

        GuiGraphics graphics = event.getGuiGraphics();
        Font font = mc.font;

        int screenWidth = mc.getWindow().getGuiScaledWidth();

        List<SpectatorState.SpectatedPlayer> players = SpectatorState.getPlayers();
        String playerNames = players.stream()
                .map(p -> p.name)
                .collect(Collectors.joining(", "));

        // An empty player list joins to an empty string, so "..." is shown in its place.
        if (playerNames.isEmpty()) {
            playerNames = "...";
        }

        String overlayText = "SPECTATE - " + playerNames + " - F: Dashboard";
        int textWidth = font.width(overlayText);

        // Centres the text: a 320-wide scaled screen and 200-wide text give x = 60; the backdrop
        // reaches 4 px past each side and 2 px above and below.
        int x = (screenWidth - textWidth) / 2;
        int y = 5;
        int padding = 4;

        graphics.fill(x - padding, y - 2, x + textWidth + padding, y + font.lineHeight + 2, COLOR_HUD_BG);
        graphics.drawString(font, overlayText, x, y, COLOR_HUD_CYAN, true);
    }

    @SubscribeEvent
    public static void onKeyInput(InputEvent.Key event) {
        if (!enabled) {
            return;
        }

        if (!SpectatorState.isSpectating()) {
            return;
        }

        // Only initial presses count; repeats and releases are ignored.
        if (event.getAction() != GLFW.GLFW_PRESS) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();

        // Ignored while any screen is open, so typing F in chat or a menu does not open the
        // dashboard.
        if (mc.screen != null) {
            return;
        }

        if (event.getKey() == GLFW.GLFW_KEY_F) {
            String matchId = SpectatorState.getMatchId();
            // With no match id the key does nothing.
            if (matchId != null) {
                mc.setScreen(new SpectatorDashboardScreen(matchId, null));
            }
        }
    }
}
