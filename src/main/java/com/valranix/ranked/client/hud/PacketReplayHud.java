/*
 * Draws the packet-replay controls and the world beacons, and turns key presses into playback
 * commands, all through static Forge event handlers that read and drive the shared static state of
 * PacketReplaySession. Each frame starts by advancing playback. The level pass then draws one
 * fading vertical line per replayed side. The GUI pass draws either a centred seek box or the
 * bottom panel, with header, timeline and footer rows and with a comparison line and notice badges
 * stacked above it. Keys are handled only while a replay is active and no screen is open. While a
 * replay or a live spectate session is busy, overlays outside the minecraft namespace are
 * cancelled.
 */
package com.valranix.ranked.client.hud;

import com.valranix.ranked.replay.format.SelfState;
import com.valranix.ranked.replay.packet.LiveSpectateSession;
import com.valranix.ranked.replay.packet.PacketReplaySession;
import com.valranix.ranked.replay.packet.ReplayIndex;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

/**
 * Overlay GUI et contrôles du replay par paquets : panneau bas-écran (timeline avec marqueurs,
 * vitesse, caméra, joueur suivi) et deux balises colorées dans le monde.
 */
@Mod.EventBusSubscriber(modid = "lwranked", value = Dist.CLIENT)
public final class PacketReplayHud {

    /**
     * Colours as ARGB ints, shared by every panel, badge, marker and text call below.
     */
    private static final int PANEL_FILL = 0xC00A0A14;
    private static final int PANEL_BORDER = 0xFF2C2C42;
    private static final int TEXT_PRIMARY = 0xFFF2F2F7;
    private static final int TEXT_MUTED = 0xFF8B8BA6;
    private static final int TEXT_DIM = 0xFF5C5C74;
    private static final int ACCENT_EMERALD = 0xFF2FD4A0;
    private static final int ACCENT_VIOLET = 0xFF9A78FF;
    private static final int ACCENT_AMBER = 0xFFFFB020;
    private static final int ACCENT_RED = 0xFFFF5A5A;
    private static final int TRACK_BG = 0xFF23233A;

    /**
     * Layout in GUI pixels. MARKER_HEIGHT is 4 more than TRACK_HEIGHT, so each marker tick sticks
     * out (9 - 5) / 2 = 2 pixels above and 2 below the track.
     */
    private static final int PANEL_MARGIN = 6;
    private static final int PANEL_HEIGHT = 44;
    private static final int PANEL_PADDING = 8;
    private static final int TRACK_HEIGHT = 5;
    private static final int MARKER_HEIGHT = 9;

    /**
     * Seek distances for the arrow keys: 10 s normally, 60 s with Shift held.
     */
    private static final long SEEK_STEP_MS = 10_000L;
    private static final long SEEK_STEP_LARGE_MS = 60_000L;

    /** Hauteur des balises au-dessus des joueurs rejoués. */
    private static final float BEACON_HEIGHT = 6.0f;
    /** Réserve pour ne pas recouvrir la barre de vie et la faim en vue subjective. */
    private static final int FIRST_PERSON_HUD_CLEARANCE = 60;

    private PacketReplayHud() {
    }

    /**
     * Pendant un replay ou une spectature, masque les overlays qui n'appartiennent pas à
     * l'espace de noms minecraft.
     */
    @SubscribeEvent
    public static void onOverlayPre(RenderGuiOverlayEvent.Pre event) {
        // Either session counts, so a live spectate session alone is enough to hide the other
        // overlays.
        if (!PacketReplaySession.isBusy() && !LiveSpectateSession.isBusy()) {
            return;
        }
        // Vanilla overlays are kept and every other overlay is cancelled for this frame only; the
        // check runs again on each Pre event.
        if (!"minecraft".equals(event.getOverlay().id().m_135827_())) {
            event.setCanceled(true);
        }
    }

    /** Avance la lecture au rythme de l'affichage. */
    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        // Only the START phase advances playback, so the session moves once per rendered frame,
        // before the world and GUI are drawn from its state; handling END as well would double the
        // rate.
        if (event.phase == TickEvent.Phase.START) {
            PacketReplaySession.renderTick();
        }
    }

    /** Deux balises colorées au-dessus des joueurs rejoués. */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires once for each render stage, so without the stage check the beacons would
        // be emitted several times per frame.
        if (!PacketReplaySession.isActive()
                || event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        // The camera position is subtracted from each beacon's position in drawBeacon to get
        // coordinates relative to the camera.
        Vec3 camera = event.getCamera().m_90583_();
        PoseStack pose = event.getPoseStack();
        // Colour components are 0..1 floats, with the first set for the primary side and the
        // second for the opponent; a side with a null state is skipped inside drawBeacon.
        drawBeacon(mc, pose, camera, PacketReplaySession.primaryState(),
                PacketReplaySession.primaryDimension(), 0.19f, 0.83f, 0.63f);
        drawBeacon(mc, pose, camera, PacketReplaySession.opponentState(),
                PacketReplaySession.opponentDimension(), 0.98f, 0.68f, 0.22f);
    }

    /**
     * Emits one line that starts 2.2 blocks above the replayed position and rises BEACON_HEIGHT
     * further, with alpha going from 0.9 at the foot to 0 at the top.
     */
    private static void drawBeacon(Minecraft mc, PoseStack pose, Vec3 camera, @Nullable SelfState state,
                                   @Nullable String dimension, float r, float g, float b) {
        if (state == null || mc.f_91073_ == null) {
            return;
        }
        // Skipped when the side's recorded dimension differs from the loaded level's; with a null
        // dimension the beacon is drawn regardless.
        if (dimension != null && !dimension.equals(mc.f_91073_.m_46472_().m_135782_().toString())) {
            return;
        }
        pose.m_85836_();
        // Example: state.y 64.0 with camera y 65.62 gives y = 64 + 2.2 - 65.62 = 0.58 relative to
        // the camera.
        float x = (float) (state.x - camera.f_82479_);
        float y = (float) (state.y + 2.2 - camera.f_82480_);
        float z = (float) (state.z - camera.f_82481_);

        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        VertexConsumer lines = buffers.m_6299_(RenderType.m_110504_());
        Matrix4f matrix = pose.m_85850_().m_252922_();
        // Both vertices carry the normal (0, 1, 0), pointing up the line; the zero alpha on the
        // second vertex makes the beam fade towards its top.
        lines.m_252986_(matrix, x, y, z).m_85950_(r, g, b, 0.9f).m_5601_(0.0f, 1.0f, 0.0f).m_5752_();
        lines.m_252986_(matrix, x, y + BEACON_HEIGHT, z).m_85950_(r, g, b, 0.0f).m_5601_(0.0f, 1.0f, 0.0f).m_5752_();
        buffers.m_109912_(RenderType.m_110504_());
        pose.m_85849_();
    }

    /**
     * Seeking takes priority: during a jump only the centred status box is drawn, even if the HUD
     * is toggled off or the interface is hidden.
     */
    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        if (PacketReplaySession.isSeeking()) {
            drawSeekOverlay(event.getGuiGraphics(), mc);
            return;
        }
        if (!PacketReplaySession.isActive() || !PacketReplaySession.isHudVisible()) {
            return;
        }
        // Interface masquée (F1) : rien n'est dessiné.
        if (mc.f_91066_.f_92062_) {
            return;
        }

        GuiGraphics g = event.getGuiGraphics();
        Font font = mc.f_91062_;
        int screenWidth = mc.m_91268_().m_85445_();
        int screenHeight = mc.m_91268_().m_85446_();

        // In first person the panel rises by FIRST_PERSON_HUD_CLEARANCE; e.g. a screen 240 pixels
        // high puts the panel top at 240 - 44 - 6 = 190, or at 130 in first person.
        int clearance = PacketReplaySession.getCameraMode() == PacketReplaySession.CameraMode.FIRST_PERSON
                ? FIRST_PERSON_HUD_CLEARANCE : 0;
        int x = PANEL_MARGIN;
        int width = screenWidth - PANEL_MARGIN * 2;
        int y = screenHeight - PANEL_HEIGHT - PANEL_MARGIN - clearance;

        drawPanel(g, x, y, width, PANEL_HEIGHT);
        int innerX = x + PANEL_PADDING;
        int innerWidth = width - PANEL_PADDING * 2;

        // Rows sit at fixed offsets inside the 44-pixel panel (header 6, track 20, footer 32); the
        // comparison line and the notices use the panel top as their base and are drawn above it.
        drawHeaderLine(g, font, innerX, y + 6, innerWidth);
        drawTrack(g, innerX, y + 20, innerWidth);
        drawFooterLine(g, font, innerX, y + 32, innerWidth);
        drawComparison(g, font, innerX, y - 12, innerWidth);
        drawNotices(g, font, x, y);
    }

    /** Écran intermédiaire affiché pendant un saut de temps. */
    private static void drawSeekOverlay(GuiGraphics g, Minecraft mc) {
        // The box is at least 240 pixels wide and grows with the status line plus 24. It is
        // centred horizontally, and its 36-pixel height is centred vertically by starting 18 above
        // the middle.
        Font font = mc.f_91062_;
        int screenWidth = mc.m_91268_().m_85445_();
        int screenHeight = mc.m_91268_().m_85446_();
        String line = PacketReplaySession.getStatusLine();
        int boxWidth = Math.max(240, font.m_92895_(line) + 24);
        int x = screenWidth / 2 - boxWidth / 2;
        int y = screenHeight / 2 - 18;
        drawPanel(g, x, y, boxWidth, 36);
        g.m_280056_(font, line, x + 12, y + 8, TEXT_PRIMARY, false);
        g.m_280056_(font, "Les paquets sont rejoues jusqu'a l'instant vise.", x + 12, y + 20, TEXT_DIM, false);
    }

    /**
     * Names are laid out left to right with a 6-pixel gap after each; the "vs" part and the
     * unavailable-replay note appear only when the opponent name is non-empty.
     */
    private static void drawHeaderLine(GuiGraphics g, Font font, int x, int y, int width) {
        String player = PacketReplaySession.getPlayerName();
        String opponent = PacketReplaySession.getOpponentName();
        boolean bothSides = PacketReplaySession.hasBothSides();
        boolean followingOpponent = PacketReplaySession.isFollowingOpponent();

        // Le joueur suivi est mis en couleur : vert pour le joueur, orange pour l'adversaire,
        // comme les balises.
        g.m_280056_(font, player, x, y, followingOpponent ? TEXT_DIM : ACCENT_EMERALD, false);
        int cursorX = x + font.m_92895_(player) + 6;
        if (!opponent.isEmpty()) {
            String versus = "vs " + opponent;
            // The opponent is highlighted only when both sides are loaded and the opponent is
            // followed, while the primary name is dimmed whenever the opponent is followed.
            g.m_280056_(font, versus, cursorX, y, bothSides && followingOpponent ? ACCENT_AMBER : TEXT_DIM, false);
            cursorX += font.m_92895_(versus) + 6;
        }
        // Replay adverse absent : on le signale.
        if (!opponent.isEmpty() && !bothSides) {
            g.m_280056_(font, "(replay indisponible)", cursorX, y, TEXT_DIM, false);
        }

        // Barre de vie du joueur suivi, à droite.
        SelfState followed = PacketReplaySession.followedState();
        if (followed != null) {
            int barWidth = 40;
            // The health bar's right end sits 92 pixels from the panel's inner right edge, to the
            // left of the right-aligned camera and speed text.
            drawHealthBar(g, x + width - barWidth - 92, y + 1, barWidth, followed.health);
        }

        // The switch has no default, so adding a CameraMode constant will not compile until it
        // gets a label here.
        String camera = switch (PacketReplaySession.getCameraMode()) {
            case SHOULDER -> "Epaule";
            case FIRST_PERSON -> "Subjective";
            case FREE -> "Libre";
        };
        String right = camera + "  |  " + formatSpeed(PacketReplaySession.getSpeed());
        g.m_280056_(font, right, x + width - font.m_92895_(right), y, TEXT_MUTED, false);
    }

    private static void drawHealthBar(GuiGraphics g, int x, int y, int width, float health) {
        // Health is read on a 0..20 scale and clamped. For example, 7 gives a ratio of 0.35, which
        // fills 14 of 40 pixels in green; at 6 (0.3) or below the fill is red, and at 0 only the
        // background shows.
        float ratio = Math.max(0.0f, Math.min(health / 20.0f, 1.0f));
        int filled = Math.round(width * ratio);
        g.m_280509_(x, y, x + width, y + TRACK_HEIGHT, TRACK_BG);
        if (filled > 0) {
            g.m_280509_(x, y, x + filled, y + TRACK_HEIGHT, ratio > 0.3f ? ACCENT_EMERALD : ACCENT_RED);
        }
    }

    private static void drawTrack(GuiGraphics g, int x, int y, int width) {
        // The duration is floored at 1 so an empty session cannot divide by zero, and the fraction
        // is capped at 1 so a cursor past the end fills the track without overflowing it; e.g.
        // width 300, duration 120000 and cursor 30000 give progress 75.
        long duration = Math.max(1L, PacketReplaySession.getDurationMs());
        double cursor = PacketReplaySession.getCursorMs();

        g.m_280509_(x, y, x + width, y + TRACK_HEIGHT, TRACK_BG);
        int progress = (int) Math.round(width * Math.min(1.0, cursor / duration));
        if (progress > 0) {
            g.m_280509_(x, y, x + progress, y + TRACK_HEIGHT, ACCENT_EMERALD);
        }

        // Marqueurs d'événements sur la timeline.
        for (ReplayIndex.Marker marker : PacketReplaySession.markers()) {
            int color = markerColor(marker.kind());
            if (color == 0) {
                continue;
            }
            int markerX = x + (int) Math.round(width * Math.min(1.0, marker.timeMs() / (double) duration));
            markerX = Math.min(markerX, x + width - 1);
            g.m_280509_(markerX, y - (MARKER_HEIGHT - TRACK_HEIGHT) / 2, markerX + 1,
                    y + MARKER_HEIGHT - (MARKER_HEIGHT - TRACK_HEIGHT) / 2, color);
        }

        // The playhead is 3 pixels wide and centred on headX, spans 11 pixels vertically, and is
        // clamped like the markers.
        int headX = Math.min(x + progress, x + width - 1);
        g.m_280509_(headX - 1, y - 3, headX + 2, y + TRACK_HEIGHT + 3, TEXT_PRIMARY);
    }

    private static void drawFooterLine(GuiGraphics g, Font font, int x, int y, int width) {
        String time = PacketReplaySession.formatTime(PacketReplaySession.getCursorMs())
                + " / " + PacketReplaySession.formatTime(PacketReplaySession.getDurationMs());
        // Elapsed and total time sit on the left, the level's count 10 pixels after them, the play
        // state centred, and the key hints right-aligned.
        g.m_280056_(font, time, x, y, TEXT_PRIMARY, false);

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != null) {
            String entities = mc.f_91073_.m_104813_() + " ent.";
            g.m_280056_(font, entities, x + font.m_92895_(time) + 10, y, TEXT_DIM, false);
        }

        String state = PacketReplaySession.isPlaying() ? ">> Lecture" : "|| Pause";
        int stateColor = PacketReplaySession.isPlaying() ? ACCENT_EMERALD : ACCENT_AMBER;
        g.m_280056_(font, state, x + width / 2 - font.m_92895_(state) / 2, y, stateColor, false);

        String hints = "P lecture  <- -> 10s  Haut/Bas vitesse  PgUp/PgDn evenement  C camera  H masquer";
        if (PacketReplaySession.hasBothSides()) {
            // The two-sided list adds V, which switches the followed player, and shortens the
            // other entries.
            hints = "P lecture  <- ->  Haut/Bas  PgUp/PgDn  C camera  V joueur  H masquer";
        }
        int hintsWidth = font.m_92895_(hints);
        // The full hints are used only when they fit in half the inner width; otherwise the
        // minimal key list is shown.
        if (hintsWidth <= width / 2) {
            g.m_280056_(font, hints, x + width - hintsWidth, y, TEXT_DIM, false);
        } else {
            String shortHints = "P  <- ->  C  H";
            g.m_280056_(font, shortHints, x + width - font.m_92895_(shortHints), y, TEXT_DIM, false);
        }
    }

    /** Situation comparée des deux côtés, juste au-dessus du panneau. */
    private static void drawComparison(GuiGraphics g, Font font, int x, int y, int width) {
        if (!PacketReplaySession.hasBothSides()) {
            return;
        }
        double cursor = PacketReplaySession.getCursorMs();
        String left = describeProgress(PacketReplaySession.primaryDimension(),
                PacketReplaySession.primaryMarkers(), cursor);
        String right = describeProgress(PacketReplaySession.opponentDimension(),
                PacketReplaySession.opponentMarkers(), cursor);
        String line = PacketReplaySession.getPlayerName() + " " + left
                + "   |   " + PacketReplaySession.getOpponentName() + " " + right;
        g.m_280056_(font, line, x + width - font.m_92895_(line), y, TEXT_DIM, false);

        if (!PacketReplaySession.followedVisible()) {
            String warning = PacketReplaySession.getFollowedName()
                    + " est dans une autre dimension : le monde affiche est celui de "
                    + PacketReplaySession.getPlayerName();
            g.m_280056_(font, warning, x + width - font.m_92895_(warning), y - 10, ACCENT_AMBER, false);
        }
    }

    private static String describeProgress(@Nullable String dimension,
                                           List<ReplayIndex.Marker> markers, double cursorMs) {
        // Counts only DEATH markers at or before the cursor, so the tally grows as playback passes
        // each death; e.g. "minecraft:the_nether" with two such deaths gives "Nether / 2 morts", a
        // null dimension gives "?", and zero deaths adds no suffix.
        String shown = dimension == null ? "?" : shortDimension(dimension);
        int deaths = 0;
        for (ReplayIndex.Marker marker : markers) {
            if ("DEATH".equals(marker.kind()) && marker.timeMs() <= cursorMs) {
                deaths++;
            }
        }
        return shown + (deaths > 0 ? " / " + deaths + " mort" + (deaths > 1 ? "s" : "") : "");
    }

    private static void drawNotices(GuiGraphics g, Font font, int panelX, int panelY) {
        // Badges stack upwards from 14 pixels above the panel, 12 pixels apart, in the order
        // truncation, packet failures, missing cape texture; only the conditions that hold take a
        // slot.
        int y = panelY - 14;
        if (PacketReplaySession.isTruncated()) {
            drawBadge(g, font, "Enregistrement incomplet : plafond de volume atteint ou morceau perdu a l'envoi",
                    panelX, y, ACCENT_AMBER);
            y -= 12;
        }
        int failures = PacketReplaySession.packetFailures();
        if (failures > 0) {
            drawBadge(g, font, failures + " paquet(s) refuse(s) a la relecture", panelX, y, ACCENT_AMBER);
            y -= 12;
        }
        if (PacketReplaySession.getCosmetics().isCapeTextureMissing()) {
            drawBadge(g, font, "Cape sans texture : televersez un PNG dans /admin/cosmetics",
                    panelX, y, ACCENT_AMBER);
        }
    }

    private static void drawBadge(GuiGraphics g, Font font, String text, int x, int y, int color) {
        // A PANEL_FILL box 12 pixels tall with a 2-pixel stripe in the badge colour on its left
        // edge and the text inset by 5.
        int width = font.m_92895_(text) + 8;
        g.m_280509_(x, y - 2, x + width, y + 10, PANEL_FILL);
        g.m_280509_(x, y - 2, x + 2, y + 10, color);
        g.m_280056_(font, text, x + 5, y, color, false);
    }

    /** Panneau semi-transparent à liseré. */
    private static void drawPanel(GuiGraphics g, int x, int y, int width, int height) {
        // The fill covers the whole rectangle, then four 1-pixel strips are drawn over its edges.
        g.m_280509_(x, y, x + width, y + height, PANEL_FILL);
        g.m_280509_(x, y, x + width, y + 1, PANEL_BORDER);
        g.m_280509_(x, y + height - 1, x + width, y + height, PANEL_BORDER);
        g.m_280509_(x, y, x + 1, y + height, PANEL_BORDER);
        g.m_280509_(x + width - 1, y, x + width, y + height, PANEL_BORDER);
    }

    private static int markerColor(String kind) {
        // 0 marks an unhandled kind, which drawTrack skips, so a new kind stays off the timeline
        // until it gets a colour here.
        return switch (kind) {
            case "DEATH" -> ACCENT_RED;
            case "LUCKY_BLOCK" -> ACCENT_EMERALD;
            case "ADVANCEMENT" -> ACCENT_AMBER;
            case "DIMENSION_CHANGE" -> ACCENT_VIOLET;
            default -> 0;
        };
    }

    private static String shortDimension(String dimension) {
        return switch (dimension) {
            case "minecraft:overworld" -> "Surface";
            case "minecraft:the_nether" -> "Nether";
            case "minecraft:the_end" -> "End";
            // Any id other than the three vanilla ones is shown unchanged.
            default -> dimension;
        };
    }

    private static String formatSpeed(float speed) {
        // Whole speeds print without decimals: 2.0 gives "2x", while 0.5 gives "0.5x".
        return speed == Math.rint(speed) ? (int) speed + "x" : speed + "x";
    }

    /** Contrôles clavier, gérés directement via les codes GLFW. */
    @SubscribeEvent
    public static void onKeyInput(InputEvent.Key event) {
        if (!PacketReplaySession.isActive()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Écran ouvert : les touches reviennent aux menus.
        if (mc.f_91080_ != null) {
            return;
        }
        int action = event.getAction();
        // Only presses and auto-repeats count; releases are ignored.
        if (action != GLFW.GLFW_PRESS && action != GLFW.GLFW_REPEAT) {
            return;
        }
        boolean shift = (event.getModifiers() & GLFW.GLFW_MOD_SHIFT) != 0;
        // Shift selects the large step; e.g. Shift+Left calls seekBy(-60000).
        long step = shift ? SEEK_STEP_LARGE_MS : SEEK_STEP_MS;

        // Seek, speed and marker jumps run on both press and repeat, so holding the key keeps
        // stepping. Toggles and Home/End fire only on the initial press, so holding P does not
        // flip between play and pause.
        switch (event.getKey()) {
            case GLFW.GLFW_KEY_RIGHT -> PacketReplaySession.seekBy(step);
            case GLFW.GLFW_KEY_LEFT -> PacketReplaySession.seekBy(-step);
            case GLFW.GLFW_KEY_UP -> PacketReplaySession.changeSpeed(1);
            case GLFW.GLFW_KEY_DOWN -> PacketReplaySession.changeSpeed(-1);
            case GLFW.GLFW_KEY_PAGE_UP -> PacketReplaySession.seekNextMarker();
            case GLFW.GLFW_KEY_PAGE_DOWN -> PacketReplaySession.seekPreviousMarker();
            default -> {
                if (action != GLFW.GLFW_PRESS) {
                    return;
                }
                switch (event.getKey()) {
                    case GLFW.GLFW_KEY_P -> PacketReplaySession.togglePlay();
                    case GLFW.GLFW_KEY_V -> PacketReplaySession.toggleFollowedPlayer();
                    case GLFW.GLFW_KEY_C -> PacketReplaySession.cycleCameraMode();
                    case GLFW.GLFW_KEY_H -> PacketReplaySession.toggleHud();
                    case GLFW.GLFW_KEY_HOME -> PacketReplaySession.seekTo(0.0);
                    case GLFW.GLFW_KEY_END -> PacketReplaySession.seekTo(PacketReplaySession.getDurationMs());
                    default -> {
                    }
                }
            }
        }
    }
}
