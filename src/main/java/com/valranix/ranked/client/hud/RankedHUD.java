/*
 * Draws the ranked match HUD by hooking the end of the vanilla hotbar overlay, but only while
 * MatchStateMachine reports a ranked match and the interface is not hidden. A centred timer shows
 * OpponentTracker's display time, turning orange with a "[P]" suffix while the match state is
 * PAUSED. A top-left panel shows the opponent's name, Elo, dimension, deaths and lucky-block
 * count, read from the current MatchData and OpponentTracker. A top-right panel shows the local
 * counts from MatchStats and DropSyncManager. The class holds no state of its own and reads this
 * shared static state on every frame.
 */
package com.valranix.ranked.client.hud;

import com.valranix.ranked.match.MatchData;
import com.valranix.ranked.match.MatchStateMachine;
import com.valranix.ranked.match.MatchStats;
import com.valranix.ranked.sync.DropSyncManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * HUD ranked in-game.
 * Affiche le timer (haut-centre), les stats adversaire (haut-gauche)
 * et les compteurs perso (haut-droite). Seulement visible pendant un match ranked.
 * Ne dessine rien si l'interface est masquée (F1).
 */
@Mod.EventBusSubscriber(modid = "lwranked", value = Dist.CLIENT)
public final class RankedHUD {

    /**
     * Colours are ARGB ints; LINE_HEIGHT is the vertical step between stacked lines in both
     * panels.
     */
    private static final int COLOR_WHITE = 0xFFFFFFFF;
    private static final int COLOR_ORANGE = 0xFFFF9900;
    private static final int COLOR_RED_LIGHT = 0xFFFF6666;
    private static final int COLOR_GOLD = 0xFFFFD700;
    private static final int COLOR_BG_DARK = 0x80000000;
    private static final int PANEL_PADDING = 4;
    private static final int PANEL_MARGIN = 5;
    private static final int LINE_HEIGHT = 10;

    private RankedHUD() {}

    @SubscribeEvent
    public static void onRenderGuiOverlay(RenderGuiOverlayEvent.Post event) {
        // Filtering on the hotbar's Post event draws the HUD once per frame; without it the panels
        // would be drawn again after every overlay.
        if (!event.getOverlay().id().equals(VanillaGuiOverlay.HOTBAR.id())) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91066_.f_92062_) return;
        if (!MatchStateMachine.isInRankedMatch()) return;

        GuiGraphics graphics = event.getGuiGraphics();
        Font font = mc.f_91062_;
        int screenWidth = mc.m_91268_().m_85445_();

        boolean isPaused = MatchStateMachine.getState() == MatchStateMachine.State.PAUSED;
        renderTimer(graphics, font, screenWidth, isPaused);
        renderOpponentPanel(graphics, font);
        renderPlayerPanel(graphics, font, screenWidth);
    }

    /** Timer centré en haut, freeze pendant la pause. */
    private static void renderTimer(GuiGraphics graphics, Font font, int screenWidth, boolean isPaused) {
        long timeMs = OpponentTracker.getDisplayTimeMs();
        String timeStr = formatTime(timeMs);
        String displayStr = isPaused ? timeStr + " [P]" : timeStr;
        int textColor = isPaused ? COLOR_ORANGE : COLOR_WHITE;
        int textWidth = font.m_92895_(displayStr);
        // The text is centred by halving the free width, and the backdrop extends PANEL_PADDING on
        // each side and starts 2 pixels above the text.
        int x = (screenWidth - textWidth) / 2;
        int y = PANEL_MARGIN;

        // Fond semi-transparent
        int bgX = x - PANEL_PADDING;
        int bgY = y - 2;
        int bgWidth = textWidth + PANEL_PADDING * 2;
        int bgHeight = font.f_92710_ + PANEL_PADDING;
        graphics.m_280509_(bgX, bgY, bgX + bgWidth, bgY + bgHeight, COLOR_BG_DARK);

        graphics.m_280056_(font, displayStr, x, y, textColor, true);
    }

    /** Timer au format HH:MM:SS.D */
    private static String formatTime(long ms) {
        // Negative times show as zero. For example, 3723456 ms gives 3723 s and 4 tenths, which is
        // 1 h, 2 min and 3 s, printed as "01:02:03.4"; hours above 99 simply widen the first
        // field.
        if (ms < 0) ms = 0;
        long totalSeconds = ms / 1000;
        int tenths = (int) ((ms % 1000) / 100);
        int hours = (int) (totalSeconds / 3600);
        int minutes = (int) ((totalSeconds % 3600) / 60);
        int seconds = (int) (totalSeconds % 60);
        return String.format("%02d:%02d:%02d.%d", hours, minutes, seconds, tenths);
    }

    /** Panneau adversaire en haut-gauche. */
    private static void renderOpponentPanel(GuiGraphics graphics, Font font) {
        MatchData match = MatchStateMachine.getCurrentMatch();
        // Without current match data only this panel is skipped; the timer and the player panel
        // still draw.
        if (match == null) return;

        int x = PANEL_MARGIN;
        int y = PANEL_MARGIN;

        String nameLine = match.getOpponentName() + " [" + match.getOpponentElo() + "]";
        Component dimComponent = getDimensionComponent(OpponentTracker.getDimension());
        String deathsLine = "☠ " + OpponentTracker.getDeaths();
        String lbLine = "LB " + OpponentTracker.getLuckyBlocksOpened();

        // The panel is as wide as the widest of the four lines plus padding, and its height fits
        // four lines: 4 × 10 + 2 × 4 = 48 pixels.
        int maxWidth = Math.max(Math.max(font.m_92895_(nameLine), font.m_92852_(dimComponent)),
                Math.max(font.m_92895_(deathsLine), font.m_92895_(lbLine)));
        int panelWidth = maxWidth + PANEL_PADDING * 2;
        int panelHeight = LINE_HEIGHT * 4 + PANEL_PADDING * 2;

        graphics.m_280509_(x, y, x + panelWidth, y + panelHeight, COLOR_BG_DARK);

        int textX = x + PANEL_PADDING;
        int textY = y + PANEL_PADDING;

        graphics.m_280056_(font, nameLine, textX, textY, COLOR_WHITE, true);
        textY += LINE_HEIGHT;

        graphics.m_280614_(font, dimComponent, textX, textY, COLOR_WHITE, true);
        textY += LINE_HEIGHT;

        graphics.m_280056_(font, deathsLine, textX, textY, COLOR_RED_LIGHT, true);
        textY += LINE_HEIGHT;

        graphics.m_280056_(font, lbLine, textX, textY, COLOR_GOLD, true);
    }

    private static Component getDimensionComponent(String dimension) {
        // Null or empty gives the unknown key, and the three vanilla dimensions map to their own
        // keys; any other id is passed through as its own text.
        if (dimension == null || dimension.isEmpty()) return Component.m_237115_("lwranked.hud.dim.unknown");
        return switch (dimension) {
            case DIM_OVERWORLD -> Component.m_237115_("lwranked.hud.dim.overworld");
            case DIM_NETHER -> Component.m_237115_("lwranked.hud.dim.nether");
            case DIM_END -> Component.m_237115_("lwranked.hud.dim.end");
            default -> Component.m_237113_(dimension);
        };
    }

    /** Panneau joueur en haut-droite : mes morts + mes LB. */
    private static void renderPlayerPanel(GuiGraphics graphics, Font font, int screenWidth) {
        // Both lines are right-aligned inside a panel whose width follows the longer line and
        // which sits PANEL_MARGIN from the screen's right edge.
        String deathsLine = "☠ " + MatchStats.deaths;
        String lbLine = "LB " + DropSyncManager.luckyBlocksOpened;

        int maxWidth = Math.max(font.m_92895_(deathsLine), font.m_92895_(lbLine));
        int panelWidth = maxWidth + PANEL_PADDING * 2;
        int panelHeight = LINE_HEIGHT * 2 + PANEL_PADDING * 2;

        int x = screenWidth - panelWidth - PANEL_MARGIN;
        int y = PANEL_MARGIN;

        graphics.m_280509_(x, y, x + panelWidth, y + panelHeight, COLOR_BG_DARK);

        int textY = y + PANEL_PADDING;

        int deathsWidth = font.m_92895_(deathsLine);
        graphics.m_280056_(font, deathsLine, x + panelWidth - PANEL_PADDING - deathsWidth, textY, COLOR_RED_LIGHT, true);
        textY += LINE_HEIGHT;

        int lbWidth = font.m_92895_(lbLine);
        graphics.m_280056_(font, lbLine, x + panelWidth - PANEL_PADDING - lbWidth, textY, COLOR_GOLD, true);
    }

    /**
     * These compile-time String constants are declared after their use, and the switch in
     * getDimensionComponent needs them as constants for its case labels.
     */
    private static final String DIM_OVERWORLD = "minecraft:overworld";
    private static final String DIM_NETHER = "minecraft:the_nether";
    private static final String DIM_END = "minecraft:the_end";
}
