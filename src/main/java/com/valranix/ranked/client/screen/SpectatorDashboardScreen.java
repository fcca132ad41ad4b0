/*
 * Shows a live dashboard for one match. It draws a large timer, up to two player panels and a
 * lucky-block comparison bar, and states whether the match's POV is opened to spectators.
 * SpectatorState supplies the players and the time, and LiveMatchState supplies the opt-in flags.
 * Setup starts spectating this match unless it is already being spectated. The two watch buttons
 * start a LiveSpectateSession for one player, the ghost-view button enables GhostRenderer and
 * clears the screen, and quit stops spectating and returns to the parent screen. m_7379_ and
 * m_7861_ tear down spectating unless ghost view was chosen, so spectate state outlives this
 * screen only through that switch.
 */
package com.valranix.ranked.client.screen;

import com.valranix.ranked.client.hud.GhostRenderer;
import com.valranix.ranked.client.hud.LiveMatchState;
import com.valranix.ranked.client.hud.SpectatorState;
import com.valranix.ranked.replay.packet.LiveSpectateSession;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class SpectatorDashboardScreen extends LWRScreenBase {

    /**
     * Colors are ARGB ints. All text colors have full 0xFF alpha, while the panel background's
     * 0x80 alpha leaves it about half transparent.
     */
    private static final int COLOR_WHITE = 0xFFFFFFFF;
    private static final int COLOR_MUTED = 0xFFAAAAAA;
    private static final int COLOR_GREEN = 0xFF55FF55;
    private static final int COLOR_RED = 0xFFFF6666;
    private static final int COLOR_GOLD = 0xFFFFD700;
    private static final int COLOR_CYAN = 0xFF55FFFF;
    private static final int COLOR_PANEL_BG = 0x80000000;
    private static final int COLOR_BAR_BG = 0xFF333333;
    private static final int COLOR_BAR_P1 = 0xFF5555FF;
    private static final int COLOR_BAR_P2 = 0xFFFF5555;

    /**
     * Panel geometry is in GUI pixels. Two 160-wide panels plus the 20-pixel gap used in rendering
     * give the 340-wide comparison bar.
     */
    private static final int PANEL_WIDTH = 160;
    private static final int PANEL_HEIGHT = 120;
    private static final int PANEL_PADDING = 8;
    /**
     * Steps each text row in a panel; the name row adds 4 extra pixels below it.
     */
    private static final int LINE_HEIGHT = 12;

    private final String matchId;
    @Nullable private final Screen parentScreen;
    /**
     * True when this dashboard is opened from a tournament. In that case the local
     * "POV not opened" check is skipped for the per-player watch buttons.
     */
    private final boolean tournamentContext;

    /**
     * Set only by activateGhostView. It tells m_7379_ and m_7861_ to keep spectating and
     * GhostRenderer running, because this screen is being left to show ghost view.
     */
    private boolean switchedToGhostView = false;
    /**
     * Stays null until the layout is built, so updateButtons checks it before touching it.
     */
    @Nullable private Button ghostViewButton = null;
    /**
     * Index i belongs to player slot i of SpectatorState.getPlayers(); the list is cleared and
     * refilled each time the layout is built.
     */
    private final List<Button> watchButtons = new ArrayList<>();

    /**
     * Non-tournament entry point, so the per-player POV-open check stays active.
     */
    public SpectatorDashboardScreen(String matchId, @Nullable Screen parentScreen) {
        this(matchId, parentScreen, false);
    }

    public SpectatorDashboardScreen(String matchId, @Nullable Screen parentScreen,
                                    boolean tournamentContext) {
        super(Component.m_237115_("lwranked.spectate.title"));
        this.matchId = matchId;
        this.parentScreen = parentScreen;
        this.tournamentContext = tournamentContext;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        // Calls startSpectating only when nothing is spectated or a different match is. Building
        // the layout again for the same match keeps the current session as it is.
        if (!SpectatorState.isSpectating() || !matchId.equals(SpectatorState.getMatchId())) {
            SpectatorState.startSpectating(matchId);
        }

        int centerX = this.f_96543_ / 2;
        // Action row sits 40 pixels above the bottom edge. The watch row goes 24 above it: a
        // 20-tall button plus a 4-pixel gap.
        int bottomY = this.f_96544_ - 40;

        buildWatchButtons(centerX, bottomY - 24);

        ghostViewButton = Button.m_253074_(
                Component.m_237115_("lwranked.spectate.ghost_view"),
                btn -> activateGhostView())
                .m_252987_(centerX - 160, bottomY, 150, 20)
                .m_253136_();
        m_142416_(ghostViewButton);

        m_142416_(Button.m_253074_(
                Component.m_237115_("lwranked.spectate.quit"),
                btn -> quitSpectate())
                .m_252987_(centerX + 10, bottomY, 150, 20)
                .m_253136_());

        // Runs once here so enablement and tooltips are correct before the first m_86600_ refresh.
        updateButtons();
    }

    private void buildWatchButtons(int centerX, int y) {
        watchButtons.clear();
        for (int i = 0; i < 2; i++) {
            // Left button spans centerX-160 to centerX-10 and right spans centerX+10 to
            // centerX+160, leaving 20 pixels around the center. The action row below uses the same
            // columns.
            int x = i == 0 ? centerX - 160 : centerX + 10;
            // Copied into a final local so the lambda captures this iteration's slot, not the loop
            // variable.
            final int slot = i;
            Button btn = Button.m_253074_(
                    Component.m_237115_("lwranked.live.watch"),
                    b -> watchLive(slot))
                    .m_252987_(x, y, 150, 20)
                    .m_253136_();
            watchButtons.add(btn);
            m_142416_(btn);
        }
    }

    /**
     * Refreshes the per-player POV buttons: visibility by player count, enabled/tooltip by
     * whether the player opened his POV to spectators and whether a World is already loaded.
     */
    private void updateButtons() {
        Minecraft mc = Minecraft.m_91087_();
        // Ghost view and live POV depend on opposite world states. Ghost view needs f_91073_ set,
        // while a live POV needs it null.
        boolean worldLoaded = mc.f_91073_ != null;

        if (ghostViewButton != null) {
            // A null tooltip removes the "need world" hint once a world is present.
            ghostViewButton.f_93623_ = worldLoaded;
            ghostViewButton.m_257544_(worldLoaded ? null
                    : Tooltip.m_257550_(Component.m_237115_("lwranked.spectate.ghost_need_world")));
        }

        List<SpectatorState.SpectatedPlayer> players = SpectatorState.getPlayers();
        for (int i = 0; i < watchButtons.size(); i++) {
            Button btn = watchButtons.get(i);
            // Hides buttons beyond the player count. With one player, slot 1's button is invisible
            // and its label and tooltip are not updated.
            boolean present = i < players.size();
            btn.f_93624_ = present;
            if (!present) continue;

            // Branch order matters. A closed POV (outside tournaments) wins over the world check,
            // so with both conditions true the button shows the not-open tooltip, not the
            // need-no-world one.
            btn.m_93666_(Component.m_237110_("lwranked.live.watch_player", players.get(i).name));
            // In a tournament the POV-open check is skipped.
            if (!tournamentContext && !LiveMatchState.isPovOpen(matchId, players.get(i).uuid)) {
                btn.f_93623_ = false;
                btn.m_257544_(Tooltip.m_257550_(Component.m_237115_("lwranked.live.not_open")));
            } else if (worldLoaded) {
                // Live POV is mutually exclusive with the main-world view.
                btn.f_93623_ = false;
                btn.m_257544_(Tooltip.m_257550_(Component.m_237115_("lwranked.live.need_no_world")));
            } else {
                // Reached only when the POV is open (or the tournament skip applies) and no world
                // is loaded.
                btn.f_93623_ = true;
                btn.m_257544_(Tooltip.m_257550_(Component.m_237115_("lwranked.live.watch_hint")));
            }
        }
    }

    private void watchLive(int slot) {
        List<SpectatorState.SpectatedPlayer> players = SpectatorState.getPlayers();
        // Rechecks the slot against the current list, because the player list can shrink after the
        // last button refresh while the button is still clickable.
        if (slot >= players.size()) return;
        SpectatorState.SpectatedPlayer target = players.get(slot);
        LiveSpectateSession.start(matchId, target.uuid, target.name);
    }

    private void activateGhostView() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return; // ghost view needs a joined world
        // Set before mc.m_91152_(null) so the teardown overrides see the flag and leave spectating
        // and GhostRenderer enabled.
        switchedToGhostView = true;
        GhostRenderer.setEnabled(true);
        mc.m_91152_(null);
    }

    private void quitSpectate() {
        // Quitting tears down spectating whatever switchedToGhostView says. It then shows
        // parentScreen, which may be null.
        SpectatorState.stopSpectating();
        GhostRenderer.setEnabled(false);
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(parentScreen);
        }
    }

    @Override
    public void m_7379_() {
        // Teardown is skipped only after a ghost-view switch. m_7861_ repeats the same guarded
        // teardown.
        if (!switchedToGhostView) {
            SpectatorState.stopSpectating();
            GhostRenderer.setEnabled(false);
        }
        super.m_7379_();
    }

    @Override
    public void m_7861_() {
        if (!switchedToGhostView) {
            SpectatorState.stopSpectating();
            GhostRenderer.setEnabled(false);
        }
        super.m_7861_();
    }

    /**
     * Always returns true.
     */
    public boolean m_6913_() {
        return true;
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Refreshed on every call so visibility, labels and enablement follow player-list changes,
        // POV opt-in changes and world load or unload while the screen is open.
        updateButtons();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Background first, then text, then super.m_88315_ last so the buttons draw on top of the
        // dashboard.
        m_280273_(g);

        int centerX = this.f_96543_ / 2;

        g.m_280653_(this.f_96547_,
                Component.m_237115_("lwranked.spectate.title"),
                centerX, 10, COLOR_WHITE);

        renderChrono(g, centerX, 35);

        List<SpectatorState.SpectatedPlayer> players = SpectatorState.getPlayers();

        if (players.isEmpty()) {
            g.m_280653_(this.f_96547_,
                    Component.m_237115_("lwranked.spectate.waiting"),
                    centerX, this.f_96544_ / 2, COLOR_MUTED);
        } else if (players.size() == 1) {
            // A single panel at centerX-80 is centered, since the panel is 160 wide.
            renderPlayerPanel(g, players.get(0), centerX - 80, 80, 0);
        } else {
            int panelY = 80;
            int gap = 20;
            // Left panel spans centerX-170 to centerX-10 and right spans centerX+10 to
            // centerX+170. The bar sits at y = 80 + 120 + 15 = 215.
            renderPlayerPanel(g, players.get(0), centerX - PANEL_WIDTH - gap / 2, panelY, 0);
            renderPlayerPanel(g, players.get(1), centerX + gap / 2, panelY, 1);

            renderLBComparisonBar(g, players, centerX, panelY + PANEL_HEIGHT + 15);
        }

        // POV opt-in state of this match.
        String enabledBy = LiveMatchState.enabledByName(matchId);
        // An empty enabledByName is shown as "?" so the line never has a blank name.
        if (LiveMatchState.isEnabled(matchId)) {
            g.m_280653_(this.f_96547_,
                    Component.m_237110_("lwranked.live.state_on",
                            enabledBy.isEmpty() ? "?" : enabledBy),
                    centerX, this.f_96544_ - 116, COLOR_RED);
        } else {
            g.m_280653_(this.f_96547_,
                    Component.m_237115_("lwranked.live.state_off"),
                    centerX, this.f_96544_ - 116, COLOR_MUTED);
        }

        g.m_280653_(this.f_96547_,
                Component.m_237115_("lwranked.spectate.hint"),
                centerX, this.f_96544_ - 102, COLOR_MUTED);

        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    private void renderChrono(GuiGraphics g, int centerX, int y) {
        long timeMs = SpectatorState.getDisplayTimeMs();
        String timeStr = formatTime(timeMs);

        // Push, translate to the anchor, scale by 2, then pop restores the pose for later drawing.
        // The text is offset by half its unscaled width, so it stays centered after doubling. For
        // example, a 40-pixel string drawn at x=-20 covers -40 to +40.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(centerX, y, 0);
        g.m_280168_().m_85841_(2.0f, 2.0f, 1.0f);

        int textWidth = this.f_96547_.m_92895_(timeStr);
        g.m_280056_(this.f_96547_, timeStr, -textWidth / 2, 0, COLOR_CYAN, true);

        g.m_280168_().m_85849_();
    }

    private static String formatTime(long ms) {
        // Negative times clamp to 00:00:00. Example: 3,723,456 ms gives 3723 s, which is 1 h, 2
        // min, 3 s, or "01:02:03". Hours are not wrapped, so runs past 99 hours print more digits.
        if (ms < 0) ms = 0;
        long totalSeconds = ms / 1000;
        int hours = (int) (totalSeconds / 3600);
        int minutes = (int) ((totalSeconds % 3600) / 60);
        int seconds = (int) (totalSeconds % 60);
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    private void renderPlayerPanel(GuiGraphics g, SpectatorState.SpectatedPlayer player,
                                   int x, int y, int playerIndex) {
        g.m_280509_(x, y, x + PANEL_WIDTH, y + PANEL_HEIGHT, COLOR_PANEL_BG);

        int textX = x + PANEL_PADDING;
        int textY = y + PANEL_PADDING;

        // Name color matches that slot's side of the comparison bar: blue for the first player,
        // red for the second.
        int nameColor = playerIndex == 0 ? COLOR_BAR_P1 : COLOR_BAR_P2;
        g.m_280056_(this.f_96547_, player.name, textX, textY, nameColor, true);
        textY += LINE_HEIGHT + 4;

        Component dimLabel = getDimensionComponent(player.dimension);
        g.m_280430_(this.f_96547_, dimLabel, textX, textY, COLOR_WHITE);
        textY += LINE_HEIGHT;

        String posStr = String.format("X: %d  Z: %d",
                Math.round(player.x), Math.round(player.z));
        g.m_280488_(this.f_96547_, posStr, textX, textY, COLOR_MUTED);
        textY += LINE_HEIGHT;

        String healthStr = String.format("\u2764 %.1f", player.health);
        // Above 10 is green, above 5 up to 10 is gold, and 5 or below is red. For example, health
        // 10.0 shows gold and 5.0 shows red.
        int healthColor = player.health > 10 ? COLOR_GREEN :
                (player.health > 5 ? COLOR_GOLD : COLOR_RED);
        g.m_280488_(this.f_96547_, healthStr, textX, textY, healthColor);
        textY += LINE_HEIGHT;

        String deathsStr = "\u2620 " + player.deaths;
        g.m_280488_(this.f_96547_, deathsStr, textX, textY, COLOR_RED);
        textY += LINE_HEIGHT;

        String lbStr = "LB " + player.luckyBlocksOpened;
        g.m_280488_(this.f_96547_, lbStr, textX, textY, COLOR_GOLD);
    }

    /**
     * Null or empty gives the unknown label. Only the three vanilla dimension ids map to
     * translation keys; any other id is shown as literal text.
     */
    private static Component getDimensionComponent(String dimension) {
        if (dimension == null || dimension.isEmpty()) {
            return Component.m_237115_("lwranked.hud.dim.unknown");
        }
        return switch (dimension) {
            case "minecraft:overworld" -> Component.m_237115_("lwranked.hud.dim.overworld");
            case "minecraft:the_nether" -> Component.m_237115_("lwranked.hud.dim.nether");
            case "minecraft:the_end" -> Component.m_237115_("lwranked.hud.dim.end");
            default -> Component.m_237113_(dimension);
        };
    }

    private void renderLBComparisonBar(GuiGraphics g, List<SpectatorState.SpectatedPlayer> players,
                                       int centerX, int y) {
        // Guards direct callers; render only calls this with two or more players.
        if (players.size() < 2) return;

        int barWidth = PANEL_WIDTH * 2 + 20;
        int barHeight = 12;
        int barX = centerX - barWidth / 2;

        int lb1 = players.get(0).luckyBlocksOpened;
        int lb2 = players.get(1).luckyBlocksOpened;
        int total = lb1 + lb2;

        g.m_280509_(barX, y, barX + barWidth, y + barHeight, COLOR_BAR_BG);

        // With no blocks opened the bar stays plain grey, which also avoids dividing by zero.
        // Example: 3 and 1 give 3/4 × 340 = 255 pixels blue and 85 red; the int cast truncates and
        // the red part fills the remainder.
        if (total > 0) {
            int p1Width = (int) ((float) lb1 / total * barWidth);
            g.m_280509_(barX, y, barX + p1Width, y + barHeight, COLOR_BAR_P1);
            g.m_280509_(barX + p1Width, y, barX + barWidth, y + barHeight, COLOR_BAR_P2);
        }

        String label1 = players.get(0).name + ": " + lb1;
        // Mirrors the first label ("count :name") and is right-aligned by measuring its width, so
        // its last character touches the bar's right end.
        String label2 = lb2 + " :" + players.get(1).name;

        g.m_280488_(this.f_96547_, label1, barX, y + barHeight + 3, COLOR_BAR_P1);
        int label2Width = this.f_96547_.m_92895_(label2);
        g.m_280488_(this.f_96547_, label2, barX + barWidth - label2Width, y + barHeight + 3, COLOR_BAR_P2);
    }
}
