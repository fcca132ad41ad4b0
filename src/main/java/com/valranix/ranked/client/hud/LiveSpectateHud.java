/*
 * Draws a status strip along the bottom of the screen while a live spectate session runs, and maps
 * the C and H keys to session actions. The class keeps no state of its own: each frame onRenderGui
 * reads the player name, health, camera mode, dimension, buffer delay and loss counters from
 * LiveSpectateSession. It computes the panel position once, and the header, footer and notice
 * helpers draw relative to it. onKeyInput only forwards key presses, and the HUD flag that H
 * toggles is the one onRenderGui checks, so hiding takes effect on the next frame.
 */
package com.valranix.ranked.client.hud;

import com.valranix.ranked.replay.format.SelfState;
import com.valranix.ranked.replay.packet.LiveSpectateSession;
import com.valranix.ranked.replay.packet.PacketReplaySession;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

/**
 * HUD et raccourcis du direct subjectif : bande de statut en bas de l'écran
 * et touches C (caméra) et H (masquer le HUD), écoutées via
 * {@link InputEvent.Key}.
 */
@Mod.EventBusSubscriber(modid = "lwranked", value = Dist.CLIENT)
public final class LiveSpectateHud {

    private static final int PANEL_FILL = 0xC00A0A14;
    private static final int PANEL_BORDER = 0xFF2C2C42;
    private static final int TEXT_PRIMARY = 0xFFF2F2F7;
    private static final int TEXT_MUTED = 0xFF8B8BA6;
    private static final int TEXT_DIM = 0xFF5C5C74;
    private static final int ACCENT_EMERALD = 0xFF2FD4A0;
    private static final int ACCENT_AMBER = 0xFFFFB020;
    private static final int ACCENT_RED = 0xFFFF5A5A;
    private static final int TRACK_BG = 0xFF23233A;

    /**
     * Layout in GUI pixels: the strip is inset PANEL_MARGIN from the left, right and bottom edges,
     * and FIRST_PERSON_HUD_CLEARANCE is the extra lift used only in FIRST_PERSON mode.
     */
    private static final int PANEL_MARGIN = 6;
    private static final int PANEL_HEIGHT = 30;
    private static final int PANEL_PADDING = 8;
    private static final int FIRST_PERSON_HUD_CLEARANCE = 60;

    private LiveSpectateHud() {}

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        if (!LiveSpectateSession.isActive() || !LiveSpectateSession.isHudVisible()) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91066_.f_92062_) return;

        GuiGraphics g = event.getGuiGraphics();
        Font font = mc.f_91062_;
        int screenWidth = mc.m_91268_().m_85445_();
        int screenHeight = mc.m_91268_().m_85446_();

        // En première personne, la bande remonte pour laisser la place au HUD
        // natif du joueur ; dans les autres modes elle reste en bas.
        int clearance = LiveSpectateSession.getCameraMode() == PacketReplaySession.CameraMode.FIRST_PERSON
                ? FIRST_PERSON_HUD_CLEARANCE : 0;
        // Example on a 480x270 screen with a free camera: x = 6, width = 480 - 12 = 468, y = 270 -
        // 30 - 6 - 0 = 234; in first person y becomes 174.
        int x = PANEL_MARGIN;
        int width = screenWidth - PANEL_MARGIN * 2;
        int y = screenHeight - PANEL_HEIGHT - PANEL_MARGIN - clearance;

        drawPanel(g, x, y, width, PANEL_HEIGHT);

        // Both text lines are inset by PANEL_PADDING on each side (innerWidth 452 in the example
        // above). Notices use the unpadded panel x and y instead.
        int innerX = x + PANEL_PADDING;
        int innerWidth = width - PANEL_PADDING * 2;
        drawHeaderLine(g, font, innerX, y + 6, innerWidth);
        drawFooterLine(g, font, innerX, y + 18, innerWidth);
        drawNotices(g, font, x, y);
    }

    /** EN DIRECT . nom du joueur . barre de vie . mode de caméra. */
    private static void drawHeaderLine(GuiGraphics g, Font font, int x, int y, int width) {
        String live = "EN DIRECT";
        g.m_280056_(font, live, x, y, ACCENT_RED, false);

        // The name starts 8 pixels past the measured width of the live label, so it follows the
        // label whatever its rendered width.
        String player = LiveSpectateSession.getPlayerName();
        g.m_280056_(font, player, x + font.m_92895_(live) + 8, y, ACCENT_EMERALD, false);

        // The bar is skipped while playerState() is null; otherwise it sits 92 pixels left of the
        // right edge, leaving room for the right-aligned camera label.
        SelfState state = LiveSpectateSession.playerState();
        if (state != null) {
            int barWidth = 40;
            drawHealthBar(g, x + width - barWidth - 92, y + 1, barWidth, state.health);
        }

        // The switch has no default, so adding a CameraMode constant breaks compilation until a
        // label is added here.
        String camera = switch (LiveSpectateSession.getCameraMode()) {
            case FREE -> "Libre";
            case SHOULDER -> "Epaule";
            case FIRST_PERSON -> "Subjective";
        };
        g.m_280056_(font, camera, x + width - font.m_92895_(camera), y, TEXT_MUTED, false);
    }

    /** Dimension . retard du tampon . rappel des raccourcis. */
    private static void drawFooterLine(GuiGraphics g, Font font, int x, int y, int width) {
        String dimension = shortDimension(LiveSpectateSession.playerDimension());
        g.m_280056_(font, dimension, x, y, TEXT_PRIMARY, false);

        String delay = "retard " + LiveSpectateSession.bufferMs() + " ms";
        g.m_280056_(font, delay, x + font.m_92895_(dimension) + 10, y, TEXT_DIM, false);

        String hints = "C camera  H masquer  Echap pour sortir";
        int hintsWidth = font.m_92895_(hints);
        // The reminder is dropped, not truncated, when it is wider than half the inner width, so
        // on narrow screens it cannot overlap the dimension and delay text.
        if (hintsWidth <= width / 2) {
            g.m_280056_(font, hints, x + width - hintsWidth, y, TEXT_DIM, false);
        }
    }

    /** Empilement au-dessus de la bande : perte réseau, refus de paquet. */
    private static void drawNotices(GuiGraphics g, Font font, int panelX, int panelY) {
        // Badges stack upward from 14 pixels above the strip. A lost-batch badge takes the first
        // slot and moves y up 12, so the failure badge goes above it, or in the first slot when
        // nothing was lost.
        int y = panelY - 14;
        int lost = LiveSpectateSession.lostBatches();
        if (lost > 0) {
            drawBadge(g, font, lost + " lot(s) perdu(s) : le monde affiche est incomplet",
                    panelX, y, ACCENT_AMBER);
            y -= 12;
        }
        int failures = LiveSpectateSession.packetFailures();
        if (failures > 0) {
            drawBadge(g, font, failures + " paquet(s) refuse(s)", panelX, y, ACCENT_AMBER);
        }
    }

    private static void drawHealthBar(GuiGraphics g, int x, int y, int width, float health) {
        // Health is scaled against 20 and clamped to 0..1. For example, 7 health gives 0.35, so 14
        // of 40 pixels are filled in emerald. 6 health gives exactly 0.3, which is not above 0.3,
        // so its 12 pixels are red.
        float ratio = Math.max(0F, Math.min(health / 20F, 1F));
        int filled = Math.round(width * ratio);
        g.m_280509_(x, y, x + width, y + 5, TRACK_BG);
        if (filled > 0) {
            g.m_280509_(x, y, x + filled, y + 5, ratio > 0.3F ? ACCENT_EMERALD : ACCENT_RED);
        }
    }

    private static void drawBadge(GuiGraphics g, Font font, String text, int x, int y, int color) {
        // The text starts 5 pixels in, past a 2-pixel colour stripe, and the background runs from
        // y - 2 to y + 10.
        int width = font.m_92895_(text) + 8;
        g.m_280509_(x, y - 2, x + width, y + 10, PANEL_FILL);
        g.m_280509_(x, y - 2, x + 2, y + 10, color);
        g.m_280056_(font, text, x + 5, y, color, false);
    }

    private static void drawPanel(GuiGraphics g, int x, int y, int width, int height) {
        g.m_280509_(x, y, x + width, y + height, PANEL_FILL);
        g.m_280509_(x, y, x + width, y + 1, PANEL_BORDER);
        g.m_280509_(x, y + height - 1, x + width, y + height, PANEL_BORDER);
        g.m_280509_(x, y, x + 1, y + height, PANEL_BORDER);
        g.m_280509_(x + width - 1, y, x + width, y + height, PANEL_BORDER);
    }

    /**
     * Null becomes "?", the three vanilla ids get short labels, and any other id is shown
     * unchanged.
     */
    private static String shortDimension(String dimension) {
        if (dimension == null) return "?";
        return switch (dimension) {
            case "minecraft:overworld" -> "Surface";
            case "minecraft:the_nether" -> "Nether";
            case "minecraft:the_end" -> "End";
            default -> dimension;
        };
    }

    @SubscribeEvent
    public static void onKeyInput(InputEvent.Key event) {
        // Only the initial press is handled, so holding C does not keep cycling the camera.
        if (!LiveSpectateSession.isActive() || event.getAction() != GLFW.GLFW_PRESS) return;

        // Un écran Minecraft ouvert (chat, pause, commandes) absorbe déjà les
        // frappes : ne pas détourner celles qui sont tapées dans un champ.
        if (Minecraft.m_91087_().f_91080_ != null) return;

        // The event is not cancelled for C or H here.
        switch (event.getKey()) {
            case GLFW.GLFW_KEY_C -> LiveSpectateSession.cycleCameraMode();
            case GLFW.GLFW_KEY_H -> LiveSpectateSession.toggleHud();
            default -> { /* touche laissée au jeu */ }
        }
    }
}
