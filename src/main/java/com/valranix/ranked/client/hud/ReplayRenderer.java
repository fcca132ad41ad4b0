/*
 * Draws a replay's 3D overlays and its 2D HUD, and maps keys to playback commands, all through
 * static Forge client event handlers. Each handler reads the replay's state from ReplaySession on
 * every call: the active flag, the data, the cursor, the camera mode and the followed side. The
 * class keeps no mutable state of its own. The world pass turns the cursor time into position and
 * boss samples, then draws ghosts, beacons, name tags and a wireframe box relative to the camera.
 * The GUI pass lays out a bottom panel with a header, a timeline and a footer, then stacks
 * comparison text and notice badges above it.
 */
package com.valranix.ranked.client.hud;

import com.valranix.ranked.cosmetics.PlayerCosmetics;
import com.valranix.ranked.replay.ReplayData;
import com.valranix.ranked.replay.ReplayEntityManager;
import com.valranix.ranked.replay.ReplaySession;
import com.valranix.ranked.replay.ReplayWorldEditor;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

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
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

/**
 * Scène 3D (fantôme + balise + boîte du boss) et HUD 2D du replay.
 */
@Mod.EventBusSubscriber(modid = "lwranked", value = Dist.CLIENT)
public final class ReplayRenderer {

    // --- Palette ------------------------------------------------------------
    private static final int PANEL_FILL = 0xC00A0A14;
    /**
     * Colours are ARGB ints, the form GuiGraphics fill and text calls take; the fill's alpha byte
     * 0xC0 lets the world show through the panel, while borders and text use 0xFF and are opaque.
     */
    private static final int PANEL_BORDER = 0xFF2C2C42;

    private static final int TEXT_PRIMARY = 0xFFF2F2F7;
    private static final int TEXT_MUTED = 0xFF8B8BA6;
    private static final int TEXT_DIM = 0xFF5C5C74;

    /**
     * Accents tie the HUD to the scene: emerald for the player side, progress and playing; amber
     * for the opponent side and warnings; violet for dimension-change markers; red for deaths and
     * low health.
     */
    private static final int ACCENT_EMERALD = 0xFF2FD4A0;
    private static final int ACCENT_VIOLET = 0xFF9A78FF;
    private static final int ACCENT_AMBER = 0xFFFFB020;
    private static final int ACCENT_RED = 0xFFFF5A5A;

    private static final int TRACK_BG = 0xFF23233A;

    // --- 3D -----------------------------------------------------------------
    /** Émeraude (devient ambre pour le fantôme de l'adversaire). */
    private static final float GHOST_R = 0.19f, GHOST_G = 0.83f, GHOST_B = 0.63f;
    /**
     * Vertex colours are floats in 0–1; these replace GHOST_R/G/B for the opponent's beacon.
     */
    private static final float OPPONENT_R = 0.98f, OPPONENT_G = 0.68f, OPPONENT_B = 0.22f;
    /**
     * Alpha at the base of either beacon; the top vertex always gets 0.
     */
    private static final float GHOST_A = 0.9f;
    /** Violet modéré pour la boîte du boss. */
    private static final float BOSS_R = 0.60f, BOSS_G = 0.47f, BOSS_B = 1.0f;
    private static final float BOSS_A = 0.85f;

    private static final float PLAYER_WIDTH = 0.6f;
    /**
     * The beacon base is drawn this far above the sampled y, and the name tag 0.4 higher still.
     */
    private static final float PLAYER_HEIGHT = 1.8f;
    /**
     * The beacon reaches 6 blocks above its base.
     */
    private static final float BEACON_HEIGHT = 6.0f;
    /**
     * Half extents, so the boss box is 8 blocks wide on x and z and 3 tall, centred on the boss
     * sample.
     */
    private static final double BOSS_HALF_WIDTH = 4.0;
    private static final double BOSS_HALF_HEIGHT = 1.5;

    // --- HUD ----------------------------------------------------------------
    private static final int PANEL_MARGIN = 6;
    /**
     * Holds three rows, drawn at offsets 6 (header), 20 (track) and 32 (footer) from the panel
     * top.
     */
    private static final int PANEL_HEIGHT = 44;
    private static final int PANEL_PADDING = 8;
    private static final int TRACK_HEIGHT = 5;
    /**
     * Markers start 2 px above the 5 px track, so a 9 px marker sticks out 2 px above and 2 px
     * below it.
     */
    private static final int MARKER_HEIGHT = 9;

    /** Pas de saut ← / → (Maj : grand pas). */
    private static final long SEEK_STEP_MS = 10_000L;
    private static final long SEEK_STEP_LARGE_MS = 60_000L;

    /**
     * Only the static event handlers are used, so no instance is ever made.
     */
    private ReplayRenderer() {}

    // =======================================================================
    // 3D
    // =======================================================================

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (!ReplaySession.isActive()) return;
        // This event fires for several stages each frame; filtering on one stage draws the
        // overlays once, after translucent blocks.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;

        ReplayData data = ReplaySession.getData();
        Minecraft mc = Minecraft.m_91087_();
        if (data == null || mc.f_91073_ == null) return;

        // Samples carry their dimension as this same id string, and any sample from another
        // dimension is skipped. For example, a ghost in the Nether is not drawn while the
        // Overworld is loaded.
        String currentDimension = mc.f_91073_.m_46472_().m_135782_().toString();
        Vec3 camera = event.getCamera().m_90583_();
        PoseStack poseStack = event.getPoseStack();
        // Read once, so the ghost, opponent and boss samples all use the same time in this frame.
        double cursor = ReplaySession.getCursorMs();

        // En vue subjective, le fantôme du côté suivi n'est pas rendu : il
        // serait entre la caméra et la "première personne" et la traverserait
        // en plein champ de vision.
        boolean firstPerson = ReplaySession.getCameraMode() == ReplaySession.CameraMode.FIRST_PERSON;
        boolean followingOpponent = ReplaySession.isFollowingOpponent();

        // Fantôme du joueur (vert) — masqué en vue subjective quand on le suit.
        ReplayData.PosSample ghost = data.positionAt(cursor);
        // In first person, the player ghost shows only while the opponent is followed. Outside
        // first person it always shows, as long as the dimension matches.
        if (ghost != null && (!firstPerson || followingOpponent)
                && currentDimension.equals(ghost.dimension)) {
            renderGhost(mc, poseStack, camera, ghost, data, ReplaySession.getPlayerName(),
                    ReplaySession.getPlayerUuid(), ReplaySession.getCosmetics(), false);
        }

        // Fantôme de l'adversaire (ambre) — masqué en vue subjective quand on le suit.
        ReplayData opponent = ReplaySession.getOpponentData();
        if (opponent != null) {
            ReplayData.PosSample other = opponent.positionAt(cursor);
            // This is the mirror case: in first person, the opponent ghost shows only while the
            // player side is followed.
            if (other != null && (!firstPerson || !followingOpponent)
                    && currentDimension.equals(other.dimension)) {
                renderGhost(mc, poseStack, camera, other, opponent,
                        ReplaySession.getOpponentName(), ReplaySession.getOpponentUuid(),
                        ReplaySession.getOpponentCosmetics(), true);
            }
        }

        // Boîte du boss.
        ReplayData.BossSample boss = data.bossAt(cursor);
        // The boss comes only from the player's data, even when the opponent's data is loaded.
        if (boss != null && currentDimension.equals(boss.dimension)) {
            renderBoss(mc, poseStack, camera, boss);
        }
    }

    /**
     * Draws the silhouette, then the beacon and then the name tag, all anchored on the same sample
     * position; opponent selects only the beacon colour.
     */
    private static void renderGhost(Minecraft mc, PoseStack poseStack, Vec3 camera,
                                    ReplayData.PosSample ghost, ReplayData source, String name,
                                    String uuid, PlayerCosmetics cosmetics, boolean opponent) {
        // Silhouette du fantôme — voir GhostPlayerRenderer.
        GhostPlayerRenderer.render(poseStack, camera, source, ghost, ReplaySession.getCursorMs(),
                name, uuid, cosmetics);

        // Balise au-dessus de la tête : ambre pour l'adversaire, émeraude
        // pour le joueur.
        if (opponent) {
            drawBeacon(mc, poseStack, camera, ghost.x, ghost.y + PLAYER_HEIGHT, ghost.z,
                    OPPONENT_R, OPPONENT_G, OPPONENT_B);
        } else {
            drawBeacon(mc, poseStack, camera, ghost.x, ghost.y + PLAYER_HEIGHT, ghost.z,
                    GHOST_R, GHOST_G, GHOST_B);
        }

        // A null or empty name draws the ghost and beacon with no tag.
        if (name != null && !name.isEmpty()) {
            drawNameTag(mc, poseStack, camera, ghost.x, ghost.y + PLAYER_HEIGHT + 0.4, ghost.z, name);
        }
    }

    private static void renderBoss(Minecraft mc, PoseStack poseStack, Vec3 camera,
                                   ReplayData.BossSample boss) {
        // Example: a boss at (0, 64, 0) gives a box from (-4, 62.5, -4) to (4, 65.5, 4).
        AABB box = new AABB(boss.x - BOSS_HALF_WIDTH, boss.y - BOSS_HALF_HEIGHT, boss.z - BOSS_HALF_WIDTH,
                boss.x + BOSS_HALF_WIDTH, boss.y + BOSS_HALF_HEIGHT, boss.z + BOSS_HALF_WIDTH);
        drawLineBox(mc, poseStack, camera, box, BOSS_R, BOSS_G, BOSS_B, BOSS_A);
    }

    /** Boîte fil-de-fer (arêtes). */
    private static void drawLineBox(Minecraft mc, PoseStack poseStack, Vec3 camera, AABB box,
                                    float r, float g, float b, float a) {
        // This pose stack call is matched by the one at the end of the method, so the caller's
        // stack is left as it was.
        poseStack.m_85836_();
        MultiBufferSource.BufferSource bufferSource = mc.m_91269_().m_110104_();
        VertexConsumer vc = bufferSource.m_6299_(RenderType.m_110504_());
        // The corners are passed relative to the camera position, the same offset the beacon and
        // name tag subtract.
        LevelRenderer.m_109608_(poseStack, vc,
                box.f_82288_ - camera.f_82479_, box.f_82289_ - camera.f_82480_, box.f_82290_ - camera.f_82481_,
                box.f_82291_ - camera.f_82479_, box.f_82292_ - camera.f_82480_, box.f_82293_ - camera.f_82481_,
                r, g, b, a);
        // Draws the buffer for the same render type the consumer was taken from, so the box
        // appears in this frame.
        bufferSource.m_109912_(RenderType.m_110504_());
        poseStack.m_85849_();
    }

    /** Balise : ligne verticale au-dessus du fantôme, qui s'estompe vers le haut. */
    private static void drawBeacon(Minecraft mc, PoseStack poseStack, Vec3 camera,
                                   double x, double y, double z, float r, float g, float b) {
        poseStack.m_85836_();
        // The subtraction is done in double before the cast, so small offsets keep their precision
        // even at large world coordinates.
        float relX = (float) (x - camera.f_82479_);
        float relY = (float) (y - camera.f_82480_);
        float relZ = (float) (z - camera.f_82481_);

        MultiBufferSource.BufferSource bufferSource = mc.m_91269_().m_110104_();
        VertexConsumer vc = bufferSource.m_6299_(RenderType.m_110504_());
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        // Opaque en bas, transparent en haut : le faisceau se dissipe vers le
        // ciel. Normale verticale aux deux extrémités.
        vc.m_252986_(matrix, relX, relY, relZ).m_85950_(r, g, b, GHOST_A).m_5601_(0, 1, 0).m_5752_();
        vc.m_252986_(matrix, relX, relY + BEACON_HEIGHT, relZ).m_85950_(r, g, b, 0.0f).m_5601_(0, 1, 0).m_5752_();
        bufferSource.m_109912_(RenderType.m_110504_());
        poseStack.m_85849_();
    }

    /** Pseudo lisible au-dessus de la balise, style nametag vanilla. */
    private static void drawNameTag(Minecraft mc, PoseStack poseStack, Vec3 camera,
                                    double x, double y, double z, String name) {
        Font font = mc.f_91062_;
        poseStack.m_85836_();
        // Moves to the tag point relative to the camera, so the rotation and scale that follow act
        // around that point.
        poseStack.m_85837_(x - camera.f_82479_, y - camera.f_82480_, z - camera.f_82481_);
        poseStack.m_252781_(mc.m_91290_().m_253208_());
        // Negative x and y mirror the text axes, and 0.025 shrinks each font unit to a fortieth of
        // a block.
        poseStack.m_85841_(-0.025f, -0.025f, 0.025f);

        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        MultiBufferSource.BufferSource bufferSource = mc.m_91269_().m_110104_();
        // Half the text width to the left centres the tag; a name 60 units wide starts at -30.
        float xOffset = -font.m_92895_(name) / 2f;
        // The returned float is scaled to 0–255 and shifted into the top byte as the alpha of a
        // black background. A value of 0.25 gives 63, that is 0x3F000000.
        int background = (int) (mc.f_91066_.m_92141_(0.25f) * 255f) << 24;
        // SEE_THROUGH draws the tag even when blocks stand between it and the camera.
        font.m_271703_(name, xOffset, 0f, 0xFFFFFF, false, matrix, bufferSource,
                Font.DisplayMode.SEE_THROUGH, background, 0xF000F0);
        // Flushes the buffers filled by the text draw before the pose is restored.
        bufferSource.m_109911_();
        poseStack.m_85849_();
    }

    // =======================================================================
    // HUD 2D
    // =======================================================================

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        // Pendant la reconstitution du décor, un encadré d'état remplace le HUD.
        if (ReplaySession.isRebuilding()) {
            // Checked before the active and HUD-visible flags, so the rebuild box still shows
            // while the HUD is hidden with H.
            drawRebuildOverlay(event.getGuiGraphics(), Minecraft.m_91087_());
            return;
        }

        if (!ReplaySession.isActive() || !ReplaySession.isHudVisible()) return;

        Minecraft mc = Minecraft.m_91087_();
        // When the option flag f_92062_ is set, the replay HUD is hidden as well.
        if (mc.f_91066_.f_92062_) return;

        ReplayData data = ReplaySession.getData();
        if (data == null) return;

        GuiGraphics g = event.getGuiGraphics();
        Font font = mc.f_91062_;
        int screenWidth = mc.m_91268_().m_85445_();
        int screenHeight = mc.m_91268_().m_85446_();

        // With a GUI size of 427×240, the panel is 415 wide and sits at y 190. The header is at
        // 196, the track at 210, the footer at 222, and the content is 399 wide starting at x 14.
        int panelX = PANEL_MARGIN;
        int panelWidth = screenWidth - 2 * PANEL_MARGIN;
        int panelY = screenHeight - PANEL_HEIGHT - PANEL_MARGIN;

        drawPanel(g, panelX, panelY, panelWidth, PANEL_HEIGHT);

        int contentX = panelX + PANEL_PADDING;
        int contentWidth = panelWidth - 2 * PANEL_PADDING;
        drawHeaderLine(g, font, data, contentX, panelY + 6, contentWidth);
        drawTrack(g, data, contentX, panelY + 20, contentWidth);
        drawFooterLine(g, font, data, contentX, panelY + 32, contentWidth);

        // Compteurs comparés au-dessus du panneau (dual replay et terrain suivi).
        drawComparison(g, font, data, contentX, panelY - 12, contentWidth);

        // Bandeaux ponctuels empilés au-dessus du panneau.
        drawNotices(g, font, data, panelX, panelY);
    }

    /** Encadré central affiché pendant la reconstruction du décor. */
    private static void drawRebuildOverlay(GuiGraphics g, Minecraft mc) {
        Font font = mc.f_91062_;
        int screenWidth = mc.m_91268_().m_85445_();
        int screenHeight = mc.m_91268_().m_85446_();

        String line = ReplaySession.getStatusLine();
        // The box is at least 220 wide and grows to fit the status text plus 12 px of padding on
        // each side; it is centred on both axes (36 tall, top at mid minus 18).
        int boxWidth = Math.max(220, font.m_92895_(line) + 24);
        int boxX = screenWidth / 2 - boxWidth / 2;
        int boxY = screenHeight / 2 - 18;

        drawPanel(g, boxX, boxY, boxWidth, 36);
        g.m_280056_(font, line, boxX + 12, boxY + 8, TEXT_PRIMARY, false);
        // A fixed second line in dim text under the status line.
        g.m_280056_(font, "Le decor est refait pour la course suivie.",
                boxX + 12, boxY + 20, TEXT_DIM, false);
    }

    /**
     * Compteurs comparés des deux courses, affichés seulement quand le replay
     * de l'adversaire est chargé.
     */
    private static void drawComparison(GuiGraphics g, Font font, ReplayData data,
                                       int x, int y, int width) {
        ReplayData opponent = ReplaySession.getOpponentData();
        if (opponent == null) return;
        // Le compteur masqué par H doit l'être vraiment : aucun HUD 2D du
        // replay ne survit au raccourci.
        if (!ReplaySession.isHudVisible()) return;

        // Both summaries use the same cursor time, so the two runs are compared at the same
        // moment.
        double cursor = ReplaySession.getCursorMs();
        String playerSummary = describeProgress(data, cursor);
        String opponentSummary = describeProgress(opponent, cursor);
        // Example: "Alex Nether / 2 morts   |   Sam Surface". The line is right-aligned by
        // subtracting its width from the right edge.
        String line = ReplaySession.getPlayerName() + " " + playerSummary
                + "   |   " + ReplaySession.getOpponentName() + " " + opponentSummary;
        g.m_280056_(font, line, x + width - font.m_92895_(line), y, TEXT_DIM, false);

        // The warning sits 10 px above the comparison line, also right-aligned.
        if (!ReplaySession.worldMatchesFollowedPlayer()) {
            // Avertissement discret : le décor ne reflète pas la course suivie.
            String warning = "Decor : " + otherName() + "  \u2014  B pour le refaire pour "
                    + ReplaySession.getFollowedName();
            g.m_280056_(font, warning, x + width - font.m_92895_(warning), y - 10, ACCENT_AMBER, false);
        }
    }

    /** Dimension courante + nombre de morts survenus avant le curseur. */
    private static String describeProgress(ReplayData source, double cursorMs) {
        // No sample at the cursor shows "?" for the dimension.
        ReplayData.PosSample sample = source.positionAt(cursorMs);
        String dimension = sample == null ? "?" : shortDimension(sample.dimension);
        int deaths = 0;
        for (ReplayData.Marker marker : source.markers()) {
            // A death at exactly the cursor time is already counted. Two deaths in the Nether give
            // "Nether / 2 morts"; with zero deaths there is no suffix.
            if (marker.kind == ReplayData.MarkerKind.DEATH && marker.t <= cursorMs) deaths++;
        }
        return dimension + (deaths > 0 ? " / " + deaths + " mort" + (deaths > 1 ? "s" : "") : "");
    }

    private static String otherName() {
        // Gives the name of the side that is not currently followed.
        return ReplaySession.isFollowingOpponent()
                ? ReplaySession.getPlayerName() : ReplaySession.getOpponentName();
    }

    private static String shortDimension(String dimension) {
        // Only the three vanilla ids are shortened; any other id is shown as is.
        return switch (dimension) {
            case "minecraft:overworld" -> "Surface";
            case "minecraft:the_nether" -> "Nether";
            case "minecraft:the_end" -> "End";
            default -> dimension;
        };
    }

    private static void drawHeaderLine(GuiGraphics g, Font font, ReplayData data,
                                       int x, int y, int width) {
        String player = ReplaySession.getPlayerName();
        String opponent = ReplaySession.getOpponentName();

        boolean bothSides = ReplaySession.hasBothSides();
        boolean followingOpponent = ReplaySession.isFollowingOpponent();

        // Nom du joueur en émeraude quand on le suit (comme son fantôme vert).
        // En mode adversaire, le nom du joueur atténué, l'adversaire en ambre
        // (couleur de son fantôme).
        int playerColor = followingOpponent ? TEXT_DIM : ACCENT_EMERALD;
        g.m_280056_(font, player, x, y, playerColor, false);
        // The next text starts 6 px after the player name and moves right again after the "vs"
        // text.
        int opponentX = x + font.m_92895_(player) + 6;
        if (!opponent.isEmpty()) {
            String vs = "vs " + opponent;
            // Amber only when both replays are loaded and the opponent is followed; otherwise dim.
            int opponentColor = (bothSides && followingOpponent) ? ACCENT_AMBER : TEXT_DIM;
            g.m_280056_(font, vs, opponentX, y, opponentColor, false);
            opponentX += font.m_92895_(vs) + 6;
        }
        // An opponent name without both sides loaded means the opponent replay is missing, and the
        // header says so.
        if (!opponent.isEmpty() && !bothSides) {
            g.m_280056_(font, "(replay indisponible)", opponentX, y, TEXT_DIM, false);
        }

        // Santé du joueur suivi au curseur.
        ReplayData followed = ReplaySession.getFollowedData();
        ReplayData.PosSample sample = followed == null ? null : followed.positionAt(ReplaySession.getCursorMs());
        if (sample != null) {
            int barWidth = 40;
            // The bar ends 92 px before the right edge, which leaves room for the right-aligned
            // mode and speed text.
            int barX = x + width - barWidth - 92;
            drawHealthBar(g, barX, y + 1, barWidth, sample.health);
        }

        // The switch covers all three camera modes, so mode is always set.
        String mode = switch (ReplaySession.getCameraMode()) {
            case SHOULDER -> "Epaule";
            case FIRST_PERSON -> "Subjective";
            case FREE -> "Libre";
        };

        String right = mode + "  |  " + formatSpeed(ReplaySession.getSpeed());
        g.m_280056_(font, right, x + width - font.m_92895_(right), y, TEXT_MUTED, false);
    }

    /** Mini barre de santé (max 20 = 10 cœurs). */
    private static void drawHealthBar(GuiGraphics g, int x, int y, int width, float health) {
        // Health is clamped to 0–1 of 20. Health 5 gives 0.25, which fills 10 of 40 px in red
        // because it is not above 0.3; health 30 clamps to a full bar.
        float ratio = Math.max(0f, Math.min(health / 20f, 1f));
        int filled = Math.round(width * ratio);
        g.m_280509_(x, y, x + width, y + TRACK_HEIGHT, TRACK_BG);
        // A ratio small enough to round to 0 px draws only the background.
        if (filled > 0) {
            int color = ratio > 0.3f ? ACCENT_EMERALD : ACCENT_RED;
            g.m_280509_(x, y, x + filled, y + TRACK_HEIGHT, color);
        }
    }

    private static void drawTrack(GuiGraphics g, ReplayData data, int x, int y, int width) {
        // A duration of 0 is raised to 1 so the divisions below never divide by zero.
        long duration = Math.max(1, data.durationMs());
        double cursor = ReplaySession.getCursorMs();

        // Piste + remplissage de progression.
        g.m_280509_(x, y, x + width, y + TRACK_HEIGHT, TRACK_BG);
        // Example: width 400, duration 600000 ms and cursor 150000 ms give 100 px of progress; a
        // cursor past the end fills at most the full width.
        int progress = (int) Math.round(width * Math.min(1.0, cursor / duration));
        if (progress > 0) g.m_280509_(x, y, x + progress, y + TRACK_HEIGHT, ACCENT_EMERALD);

        // Marqueurs d'événements : segment 1 px dépassant au-dessus et en-dessous.
        for (ReplayData.Marker marker : data.markers()) {
            int markerX = x + (int) Math.round(width * Math.min(1.0, (double) marker.t / duration));
            // A marker at the very end would land at x + width, one pixel past the track, so it is
            // pulled back onto the last column.
            markerX = Math.min(markerX, x + width - 1);
            int color = markerColor(marker.kind);
            g.m_280509_(markerX, y - 2, markerX + 1, y + MARKER_HEIGHT - 2, color);
        }

        // Tête de lecture.
        int headX = Math.min(x + progress, x + width - 1);
        g.m_280509_(headX - 1, y - 3, headX + 2, y + TRACK_HEIGHT + 3, TEXT_PRIMARY);
    }

    private static void drawFooterLine(GuiGraphics g, Font font, ReplayData data,
                                       int x, int y, int width) {
        // The elapsed time and the total are both formatted by ReplaySession, e.g. cursor /
        // duration.
        String time = ReplaySession.formatTime(ReplaySession.getCursorMs())
                + " / " + ReplaySession.formatTime(data.durationMs());
        g.m_280056_(font, time, x, y, TEXT_PRIMARY, false);

        ReplayEntityManager entities = ReplaySession.getEntities();
        // The entity count appears only when an entity manager exists and is not inert, placed 10
        // px after the time text.
        if (entities != null && !entities.isInert()) {
            String entitiesText = entities.visibleCount() + " ent.";
            g.m_280056_(font, entitiesText, x + font.m_92895_(time) + 10, y, TEXT_DIM, false);
        }

        String state = ReplaySession.isPlaying() ? ">> Lecture" : "|| Pause";
        int stateColor = ReplaySession.isPlaying() ? ACCENT_EMERALD : ACCENT_AMBER;
        // The state text is centred on the content width.
        g.m_280056_(font, state, x + width / 2 - font.m_92895_(state) / 2, y, stateColor, false);

        String hints = ReplaySession.hasBothSides()
                ? "P lecture  <- ->  Haut/Bas  PgUp/PgDn  C camera  V joueur  B terrain  H masquer"
                : "P lecture  <- -> 10s  Haut/Bas vitesse  PgUp/PgDn evenement  C camera  H masquer";
        int hintsWidth = font.m_92895_(hints);
        // The full hint line is used only if it fits in half the content width; otherwise the
        // short form is used.
        if (hintsWidth <= width / 2) {
            g.m_280056_(font, hints, x + width - hintsWidth, y, TEXT_DIM, false);
        } else {
            String shortHints = "P  <- ->  C  H";
            g.m_280056_(font, shortHints, x + width - font.m_92895_(shortHints), y, TEXT_DIM, false);
        }
    }

    /** Bandeaux au-dessus du panneau : un par avertissement applicable. */
    private static void drawNotices(GuiGraphics g, Font font, ReplayData data, int panelX, int panelY) {
        // Badges stack upward from 14 px above the panel, 12 px apart, so only the notices that
        // apply take space.
        int y = panelY - 14;

        // État de la reconstruction du décor.
        ReplayWorldEditor editor = ReplaySession.getEditor();
        // The pending operation count shows how much of the terrain rebuild is still queued.
        if (editor != null && !editor.isSynced()) {
            String rebuilding = "Reconstitution du terrain... (" + editor.pendingOperations() + ")";
            drawBadge(g, font, rebuilding, panelX, y, ACCENT_AMBER);
            y -= 12;
        }
        if (ReplaySession.getCosmetics().isCapeTextureMissing()) {
            drawBadge(g, font, "Cape sans texture : televersez un PNG dans /admin/cosmetics",
                    panelX, y, ACCENT_AMBER);
            y -= 12;
        }
        // Only one version badge shows: below 2 gives the v1 text, below 3 gives the v2 text, and
        // version 3 or above shows none.
        if (data.meta().version < 2) {
            drawBadge(g, font, "Replay v1 : ni blocs, ni boss, ni entites enregistres", panelX, y, ACCENT_AMBER);
        } else if (data.meta().version < 3) {
            drawBadge(g, font, "Replay v2 : entites non enregistrees", panelX, y, ACCENT_AMBER);
        }
    }

    private static void drawBadge(GuiGraphics g, Font font, String text, int x, int y, int accent) {
        // The 8 px extra holds the 5 px text inset, which covers the 2 px accent stripe, plus a 3
        // px right margin.
        int badgeWidth = font.m_92895_(text) + 8;
        // The fill spans y - 2 to y + 10, 12 px, which matches the step between stacked badges.
        g.m_280509_(x, y - 2, x + badgeWidth, y + 10, PANEL_FILL);
        g.m_280509_(x, y - 2, x + 2, y + 10, accent);
        g.m_280056_(font, text, x + 5, y, accent, false);
    }

    /** Panneau : fond translucide + liseré 1px. */
    private static void drawPanel(GuiGraphics g, int x, int y, int width, int height) {
        // The four 1 px borders are drawn over the fill, inside its bounds.
        g.m_280509_(x, y, x + width, y + height, PANEL_FILL);
        g.m_280509_(x, y, x + width, y + 1, PANEL_BORDER);
        g.m_280509_(x, y + height - 1, x + width, y + height, PANEL_BORDER);
        g.m_280509_(x, y, x + 1, y + height, PANEL_BORDER);
        g.m_280509_(x + width - 1, y, x + width, y + height, PANEL_BORDER);
    }

    /**
     * The switch covers every marker kind, each with its own accent colour.
     */
    private static int markerColor(ReplayData.MarkerKind kind) {
        return switch (kind) {
            case DEATH -> ACCENT_RED;
            case ADVANCEMENT -> ACCENT_AMBER;
            case LUCKY_BLOCK -> ACCENT_EMERALD;
            case DIMENSION_CHANGE -> ACCENT_VIOLET;
        };
    }

    /** 1.0 → "1x", 1.5 → "1.5x". */
    private static String formatSpeed(float speed) {
        // Whole values drop the decimals: 2.0 gives "2x", while 0.25 gives "0.25x".
        return speed == Math.rint(speed) ? (int) speed + "x" : speed + "x";
    }

    // =======================================================================
    // Contrôles
    // =======================================================================

    @SubscribeEvent
    public static void onKeyInput(InputEvent.Key event) {
        if (!ReplaySession.isActive()) return;
        Minecraft mc = Minecraft.m_91087_();
        // On ne capte pas les touches quand un écran (chat, menu) est ouvert.
        if (mc.f_91080_ != null) return;

        boolean pressed = event.getAction() == GLFW.GLFW_PRESS;
        boolean repeated = event.getAction() == GLFW.GLFW_REPEAT;
        // Key releases are ignored; only presses and auto-repeats go on.
        if (!pressed && !repeated) return;

        boolean shift = (event.getModifiers() & GLFW.GLFW_MOD_SHIFT) != 0;
        // Shift turns the 10 s step into 60 s, for both directions.
        long seekStep = shift ? SEEK_STEP_LARGE_MS : SEEK_STEP_MS;

        // Navigation : réagit aussi à la répétition quand la touche est tenue.
        switch (event.getKey()) {
            // The navigation keys act on repeat too, so holding an arrow keeps seeking or changing
            // speed; each case returns so the toggles below never see these keys.
            case GLFW.GLFW_KEY_RIGHT -> { ReplaySession.seekBy(seekStep); return; }
            case GLFW.GLFW_KEY_LEFT -> { ReplaySession.seekBy(-seekStep); return; }
            case GLFW.GLFW_KEY_DOWN -> { ReplaySession.changeSpeed(-1); return; }
            case GLFW.GLFW_KEY_UP -> { ReplaySession.changeSpeed(1); return; }
            case GLFW.GLFW_KEY_PAGE_UP -> { ReplaySession.seekNextMarker(); return; }
            case GLFW.GLFW_KEY_PAGE_DOWN -> { ReplaySession.seekPreviousMarker(); return; }
            default -> { }
        }

        // Toggles react to the first press only, so holding P or H does not flip the state on
        // every repeat.
        if (!pressed) return;
        switch (event.getKey()) {
            case GLFW.GLFW_KEY_P -> ReplaySession.togglePlay();
            case GLFW.GLFW_KEY_C -> ReplaySession.cycleCameraMode();
            case GLFW.GLFW_KEY_V -> ReplaySession.toggleFollowedPlayer();
            case GLFW.GLFW_KEY_B -> ReplaySession.rebuildWorldForFollowedPlayer();
            case GLFW.GLFW_KEY_H -> ReplaySession.toggleHud();
            case GLFW.GLFW_KEY_HOME -> ReplaySession.seekTo(0.0);
            // End seeks to the replay's duration only when data is loaded; Home needs no data to
            // seek to 0.
            case GLFW.GLFW_KEY_END -> {
                ReplayData data = ReplaySession.getData();
                if (data != null) ReplaySession.seekTo(data.durationMs());
            }
            default -> { }
        }
    }
}
