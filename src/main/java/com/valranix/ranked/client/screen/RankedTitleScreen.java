package com.valranix.ranked.client.screen;

import com.google.gson.JsonObject;
import com.valranix.ranked.match.MatchData;
import com.valranix.ranked.match.MatchStateMachine;
import com.valranix.ranked.match.WorldCreator;
import com.valranix.ranked.network.AccountState;
import com.valranix.ranked.network.BanState;
import com.valranix.ranked.network.NetworkManager;
import com.valranix.ranked.network.UserInfo;
import com.valranix.ranked.network.WebLinkManager;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.OptionsScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Main menu hub: the entry point to ranked play. Shows the player's identity (name + ELO +
 * connection state), offers Play Ranked / Training / Tournaments / Replays / Friends / Cosmetics /
 * Options, and shows a small WIP notice (or a ban notice while banned). Play Ranked and Link Web
 * need an authenticated connection; the rest of the menu stays usable.
 */
@SuppressWarnings("null")
public class RankedTitleScreen extends LWRScreenBase {

    // ---------- Colors ----------
    private static final int COLOR_SHADOW = -16448244;
    private static final int COLOR_ONLINE = ACCENT_EMERALD;
    private static final int COLOR_CONNECTING = ACCENT_AMBER;
    private static final int COLOR_OFFLINE = ACCENT_RED;

    // ---------- Layout ----------
    // A single centered column, vertically centered and clamped so nothing is cut off. Buttons all
    // share the column edges for a clean grid.
    private static final int COLUMN_MAX_WIDTH = 280;
    private static final int GRID_GAP = 4;
    private static final int BOTTOM_GAP = 6;

    // Header stack, measured top-down so everything below (and the buttons that follow) shifts
    // with it.
    private static final int H_TITLE = 15;
    private static final int H_TAGLINE = 8;
    private static final int H_IDENTITY = 34;
    private static final int H_REJOIN = 20; // "Rejoin Match"
    private static final int CREDIT_MARGIN = 6;
    // Main-menu button stack (heights; vertical gaps are the literals inside init()).
    private static final int H_PRIMARY = 22; // "Play Ranked"
    private static final int H_GRID_ROW = 20; // training/tournaments/replays/friends row
    private static final int H_WIP = 24;
    private static final int BAN_HEADER_H = 26; // panel top to first text line
    private static final int BAN_LINE_H = 10;   // one wrapped reason line
    private static final int BAN_PADDING = 6;   // space under the last line inside the panel
    private static final int H_BOTTOM_ROW = 20; // Link Web / Options / Quit
    private static final long ERROR_DISPLAY_DURATION = 3000;

    private static final float TITLE_SCALE = 1.6f;
    private static final float ELO_SCALE = 1.7f;

    // Connection-error overlay.
    private Component errorMessage = null;
    private long errorDisplayTime = 0;

    /**
     * Static so a message set before this screen exists survives until the next m_7856_, where it
     * is shown once and cleared.
     */
    private static Component pendingNotification = null;

    private Button linkWebButton = null;

    /** Word-wrapped ban-reason lines for the current column width (server-initiated ban). */
    private List<FormattedCharSequence> banLines = List.of();
    private boolean builtBanned = false;

    /**
     * Layout snapshot of hasMatchToResume(), compared each tick to rebuild when a match appears or
     * disappears.
     */
    private boolean hasActiveMatch = false;

    public static void setPendingNotification(Component message) {
        pendingNotification = message;
    }

    public RankedTitleScreen() {
        super(Component.m_237115_("lwranked.menu.title"));
    }

    private int columnWidth() {
        return Math.min(COLUMN_MAX_WIDTH, this.f_96543_ - 40);
    }

    /**
     * Total height of the header and menu column, including the notice and, when present, the
     * rejoin row.
     */
    private int columnHeight() {
        // 160 is the notice's offset from the column top without the rejoin row: 36 to the
        // identity panel, +42, +29, +25, +28, matching wipNoticeY(). Changing any of those
        // constants means updating this literal.
        int h = 160 + noticeHeight();
        if (hasActiveMatch) {
            h += H_REJOIN + 5;
        }
        return h;
    }

    /** Height of the ban notice (header + reason lines) or the WIP notice (fixed). */
    private int noticeHeight() {
        if (!BanState.isBanned()) {
            return H_WIP;
        }
        // Three reason lines give 26 + 30 + 6 = 62 px; renderBanNotice() computes the same height
        // and must stay equal to this.
        return BAN_HEADER_H + banLines.size() * BAN_LINE_H + BAN_PADDING;
    }

    /** Re-wrap the ban reason to the current column width (call on init / resize). */
    private void rebuildBanLines() {
        if (!BanState.isBanned()) {
            banLines = List.of();
            return;
        }
        String reason = BanState.getReason();
        Component text = reason.isEmpty()
                ? Component.m_237115_("lwranked.ban.no_reason")
                : Component.m_237110_("lwranked.ban.reason", reason);
        // Wrapped 16 px narrower than the column, for example 264 px at the full 280 width. An
        // empty reason uses the no-reason text instead.
        banLines = this.f_96547_.m_92923_(text, columnWidth() - 16);
    }

    /** Top of the vertically centered, height-clamped column. */
    private int columnTop() {
        // Worked example: height 240 and total 184 give centered 28 and maxTop 28, so top is 28.
        // Height 200 gives centered 8 and maxTop -12, and the floor of 4 wins, so the column can
        // run into the bottom row on short screens.
        int total = columnHeight();
        // Center evenly, but keep room for the bottom row below, and a floor up top.
        int centered = (this.f_96544_ - total) / 2;
        int maxTop = this.f_96544_ - 28 - total;
        return Math.max(4, Math.min(centered, maxTop));
    }

    /** Y of the always-visible bottom menu row (Link Web / Options / Quit). */
    private int bottomRowY() {
        // Anchored to the screen bottom, independent of the centered column.
        return this.f_96544_ - H_BOTTOM_ROW - BOTTOM_GAP;
    }

    /** Y of the identity panel, just below the header rule. */
    private int identityY() {
        return columnTop() + H_TITLE + 3 + H_TAGLINE + 10;
    }

    @Override
    @SuppressWarnings("null")
    protected void m_7856_() {
        super.m_7856_();

        // Records the ban state the layout was built for; m_86600_ compares against it to rebuild
        // when the state flips.
        builtBanned = BanState.isBanned();
        rebuildBanLines();

        if (!NetworkManager.isConnected()) {
            NetworkManager.connect();
        }

        if (pendingNotification != null) {
            showError(pendingNotification);
            pendingNotification = null;
        }

        // Must be set, together with rebuildBanLines(), before any call to identityY():
        // columnTop() reads hasActiveMatch and banLines through columnHeight().
        hasActiveMatch = hasMatchToResume();

        int w = columnWidth();
        int x = centerX(w);
        // This cursor sequence must stay in step with wipNoticeY(), which repeats the same
        // increments to place the notice below the buttons.
        int cursor = identityY() + H_IDENTITY + 8;

        // Resume match (above Play Ranked).
        if (hasActiveMatch) {
            m_142416_(LWRButton.primary(x, cursor, w, H_REJOIN,
                    Component.m_237115_("lwranked.menu.rejoin_match"), ACCENT_AMBER,
                    this::onRejoinMatch));
            cursor += H_REJOIN + 5;
        }

        // Primary action.
        m_142416_(LWRButton.primary(x, cursor, w, H_PRIMARY,
                Component.m_237115_("lwranked.menu.play_ranked"), ACCENT_EMERALD, this::onPlayRanked));
        cursor += H_PRIMARY + GRID_GAP + 3;

        // Row of four: Training / Tournaments / Replays / Friends.
        int quarter = (w - GRID_GAP * 3) / 4;
        int step = quarter + GRID_GAP;
        int lastW = w - step * 3;
        LWRButton trainingButton = LWRButton.secondary(x, cursor, quarter, H_GRID_ROW,
                Component.m_237115_("lwranked.menu.training"), TEXT_MUTED,
                b -> WorldCreator.createTrainingWorld());
        trainingButton.m_257544_(Tooltip.m_257550_(
                Component.m_237115_("lwranked.menu.training_tooltip")));
        m_142416_(trainingButton);
        m_142416_(LWRButton.secondary(x + step, cursor, quarter, H_GRID_ROW,
                Component.m_237115_("lwranked.menu.tournaments"), ACCENT_VIOLET,
                b -> {
                    if (this.f_96541_ != null) this.f_96541_.m_91152_(new TournamentListScreen());
                }));
        m_142416_(LWRButton.secondary(x + step * 2, cursor, quarter, H_GRID_ROW,
                Component.m_237115_("lwranked.menu.replays"), ACCENT_AMBER,
                b -> {
                    if (this.f_96541_ != null) this.f_96541_.m_91152_(new ReplayBrowserScreen());
                }));
        m_142416_(LWRButton.secondary(x + step * 3, cursor, lastW, H_GRID_ROW,
                Component.m_237115_("lwranked.menu.friends"), TEXT_MUTED,
                b -> {
                    if (this.f_96541_ != null) this.f_96541_.m_91152_(new FriendListScreen());
                }));
        // The cursor is not advanced past the cosmetics row; wipNoticeY() adds H_GRID_ROW + 8 for
        // it.
        cursor += H_GRID_ROW + 5;

        // Cosmetics.
        m_142416_(LWRButton.secondary(x, cursor, w, H_GRID_ROW,
                Component.m_237115_("lwranked.menu.cosmetics"), ACCENT_AMBER,
                b -> {
                    if (this.f_96541_ != null) this.f_96541_.m_91152_(new CosmeticsScreen());
                }));

        // Bottom row: Link Web | Options | Quit.
        int bottomY = bottomRowY();
        // With w = 280 each button is 89 px wide, at offsets 0, 95 and 190.
        int bw = (w - BOTTOM_GAP * 2) / 3;
        this.linkWebButton = m_142416_(LWRButton.secondary(
                x, bottomY, bw, H_BOTTOM_ROW,
                linkWebLabel(), ACCENT_VIOLET, this::onLinkWeb));
        // Enabled only when authenticated; m_86600_ re-applies this every tick.
        this.linkWebButton.f_93623_ = NetworkManager.isAuthenticated();
        m_142416_(LWRButton.secondary(x + bw + BOTTOM_GAP, bottomY, bw, H_BOTTOM_ROW,
                Component.m_237115_("lwranked.menu.options"), TEXT_MUTED,
                b -> {
                    if (this.f_96541_ != null) {
                        this.f_96541_.m_91152_(new OptionsScreen(this,
                                this.f_96541_.f_91066_));
                    }
                }));
        m_142416_(LWRButton.secondary(x + (bw + BOTTOM_GAP) * 2, bottomY, bw, H_BOTTOM_ROW,
                Component.m_237115_("lwranked.menu.quit"), ACCENT_RED,
                b -> {
                    if (this.f_96541_ != null) this.f_96541_.m_91395_();
                }));
    }

    /** True if there is a match that can be resumed. */
    private static boolean hasMatchToResume() {
        // Any one of the three conditions is enough to show the rejoin button.
        if (MatchStateMachine.isInRankedMatch()) return true;
        if (MatchStateMachine.getResumableMatchId() != null) return true;
        return MatchStateMachine.getCurrentMatch() != null
                && MatchStateMachine.getState() != MatchStateMachine.State.IDLE
                && MatchStateMachine.getState() != MatchStateMachine.State.FINISHED;
    }

    private void onRejoinMatch(Button button) {
        if (!NetworkManager.isConnected()) {
            showError(Component.m_237115_("lwranked.error.not_connected"));
            return;
        }
        if (!NetworkManager.isAuthenticated()) {
            showError(Component.m_237115_("lwranked.error.not_authenticated"));
            return;
        }
        MatchData match = MatchStateMachine.getCurrentMatch();
        // Prefers the live match's id and falls back to the resumable id. When both are null
        // nothing is sent and no error is shown.
        String matchId = match != null ? match.getMatchId() : MatchStateMachine.getResumableMatchId();
        if (matchId == null) return;
        JsonObject payload = new JsonObject();
        payload.addProperty("matchId", matchId);
        NetworkManager.send("REJOIN_MATCH", payload);
    }

    /** Open the web-link flow: request a link code (if not linked) and show the link screen. */
    private void onLinkWeb(Button button) {
        if (!NetworkManager.isConnected()) {
            showError(Component.m_237115_("lwranked.error.not_connected"));
            return;
        }
        if (!NetworkManager.isAuthenticated()) {
            showError(Component.m_237115_("lwranked.error.not_authenticated"));
            return;
        }
        // A code is requested only when not linked; the link screen opens in both cases.
        if (AccountState.getLinkStatus() != AccountState.LinkStatus.LINKED) {
            WebLinkManager.requestCode();
        }
        if (this.f_96541_ != null) this.f_96541_.m_91152_(new WebLinkScreen());
    }

    private static Component linkWebLabel() {
        return AccountState.getLinkStatus() == AccountState.LinkStatus.LINKED
                ? Component.m_237115_("lwranked.button.linked_web")
                : Component.m_237115_("lwranked.button.link_web");
    }

    private void onPlayRanked(Button button) {
        if (!NetworkManager.isConnected()) {
            showError(Component.m_237115_("lwranked.error.not_connected"));
            return;
        }
        if (!NetworkManager.isAuthenticated()) {
            showError(Component.m_237115_("lwranked.error.not_authenticated"));
            return;
        }

        JsonObject payload = new JsonObject();
        payload.addProperty("mode", "EXTENDED");
        NetworkManager.send("QUEUE_JOIN", payload);

        MatchStateMachine.startQueuing();

        Minecraft mc = Minecraft.m_91087_();
        if (mc != null) {
            mc.m_91152_(new QueueScreen());
        }
    }

    private void showError(Component message) {
        this.errorMessage = message;
        // Starts the 3000 ms display window checked in renderIdentityPanel().
        this.errorDisplayTime = System.currentTimeMillis();
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Keep the Link Web label and enabled state in sync with async link status / connection.
        if (linkWebButton != null) {
            this.linkWebButton.f_93623_ = NetworkManager.isAuthenticated();
            this.linkWebButton.m_93666_(linkWebLabel());
        }
        // Rebuild to toggle the ban-notice vs WIP-notice row when the ban state flips.
        if (BanState.isBanned() != builtBanned) {
            this.m_232761_();
        }
        // A match appearing/vanishing (queue found / result returned) re-flows the stack.
        if (hasMatchToResume() != hasActiveMatch) {
            this.m_232761_();
        }
        // Called on every tick for as long as the status reads UNKNOWN while authenticated.
        if (NetworkManager.isAuthenticated()
                && AccountState.getLinkStatus() == AccountState.LinkStatus.UNKNOWN) {
            AccountState.refresh();
        }
    }

    @Override
    @SuppressWarnings("null")
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);

        int cx = this.f_96543_ / 2;
        int w = columnWidth();
        int x = centerX(w);
        int top = columnTop();

        // ----- Header (anchors the stack) -----
        drawScaledCentered(g, "LUCKY WORLD RANKED", cx + 2, top + 2, TITLE_SCALE, COLOR_SHADOW);
        drawScaledCentered(g, "LUCKY WORLD RANKED", cx, top, TITLE_SCALE, TEXT_PRIMARY);
        drawCenteredLetterSpaced(g, Component.m_237115_("lwranked.menu.subtitle").getString(),
                cx, top + H_TITLE + 3, TEXT_MUTED, 2);
        // top + 15 + 3 + 8 + 4 = top + 30; the rule is 60 px wide, centered.
        int ruleY = top + H_TITLE + 3 + H_TAGLINE + 4;
        g.m_280509_(cx - 30, ruleY, cx + 30, ruleY + 1, ACCENT_EMERALD);

        // ----- Panels (rendered before widgets so text sits on top) -----
        renderIdentityPanel(g, x, identityY(), w);
        if (BanState.isBanned()) {
            renderBanNotice(g, x, wipNoticeY(), w);
        } else {
            renderWipNotice(g, x, wipNoticeY(), w);
        }
        renderCredit(g);

        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    private void renderCredit(GuiGraphics g) {
        String credit = Component.m_237115_("lwranked.menu.credit").getString();
        g.m_280056_(this.f_96547_, credit, CREDIT_MARGIN,
                this.f_96544_ - this.f_96547_.f_92710_ - CREDIT_MARGIN, TEXT_DIM, false);
    }

    /** Y of the single row that any notice block (WIP or ban) occupies. */
    private int wipNoticeY() {
        int cursor = identityY() + H_IDENTITY + 8;
        if (hasActiveMatch) cursor += H_REJOIN + 5; // mirrors init()'s resume row
        cursor += H_PRIMARY + GRID_GAP + 3;
        cursor += H_GRID_ROW + 5;
        // Space for the cosmetics row plus its gap: top + 160 without a rejoin row, top + 185 with
        // one.
        cursor += H_GRID_ROW + 8;
        return cursor;
    }

    /** Identity panel: name and connection status on the left, ELO on the right. */
    private void renderIdentityPanel(GuiGraphics g, int x, int y, int w) {
        // Counts as online only when both connected and authenticated; connected alone shows the
        // connecting state.
        boolean authed = NetworkManager.isConnected() && NetworkManager.isAuthenticated();
        UserInfo user = NetworkManager.getSelfUser();
        drawAccentPanel(g, x, y, w, H_IDENTITY, authed ? ACCENT_EMERALD : TEXT_DIM);

        // Name
        String name;
        if (user != null && user.name != null) {
            name = user.name;
        } else if (this.f_96541_ != null && this.f_96541_.m_91094_() != null) {
            name = this.f_96541_.m_91094_().m_92546_();
        } else {
            name = "?";
        }
        g.m_280056_(this.f_96547_, name, x + 10, y + 7, TEXT_PRIMARY, false);

        // Status: error overlay → connected → connecting → offline.
        Component statusText;
        int statusColor;
        boolean showingError = false;
        if (errorMessage != null) {
            // Errors last 3000 ms from showError(). The field is cleared only here, during
            // rendering.
            if (System.currentTimeMillis() - errorDisplayTime < ERROR_DISPLAY_DURATION) {
                showingError = true;
            } else {
                errorMessage = null;
            }
        }
        if (showingError) {
            statusText = errorMessage;
            statusColor = COLOR_OFFLINE;
        } else if (authed) {
            statusText = Component.m_237115_("lwranked.status.online");
            statusColor = COLOR_ONLINE;
        } else if (NetworkManager.isConnected()) {
            statusText = Component.m_237115_("lwranked.status.connecting");
            statusColor = COLOR_CONNECTING;
        } else {
            statusText = Component.m_237115_("lwranked.status.offline");
            statusColor = COLOR_OFFLINE;
        }
        g.m_280509_(x + 10, y + 21, x + 15, y + 26, statusColor);
        g.m_280614_(this.f_96547_, statusText, x + 19, y + 20, statusColor, false);

        // ELO (with rank, when known) — right aligned.
        int rank = AccountState.getRank();
        // The rank suffix appears only when authenticated and the rank is positive.
        String eloLabel = (authed && rank > 0) ? "ELO - #" + rank : "ELO";
        int labelW = letterSpacedWidth(eloLabel, 1);
        drawLetterSpaced(g, eloLabel, x + w - 10 - labelW, y + 6, TEXT_DIM, 1);
        // Shows "--" until authenticated and the own user info is available.
        String eloValue = (authed && user != null) ? String.valueOf(user.elo) : "--";
        drawScaledRight(g, eloValue, x + w - 10, y + 16, ELO_SCALE, authed ? ACCENT_EMERALD : TEXT_DIM);
    }

    /** "Work in progress" notice. */
    private void renderWipNotice(GuiGraphics g, int x, int y, int w) {
        drawAccentPanel(g, x, y, w, H_WIP, ACCENT_AMBER);
        int cx = x + w / 2 + 1;
        drawCenteredLetterSpaced(g, Component.m_237115_("lwranked.wip.title").getString(),
                cx, y + 4, ACCENT_AMBER, 1);
        g.m_280653_(this.f_96547_,
                Component.m_237115_("lwranked.wip.elo_reset"), cx, y + 14, TEXT_MUTED);
    }

    /** Red ban notice with duration and the (word-wrapped) server-supplied reason. */
    private void renderBanNotice(GuiGraphics g, int x, int y, int w) {
        // Same formula as noticeHeight(), so the drawn panel matches the space reserved in the
        // layout.
        int h = BAN_HEADER_H + banLines.size() * BAN_LINE_H + BAN_PADDING;
        drawAccentPanel(g, x, y, w, h, ACCENT_RED);
        int cx = x + w / 2 + 1;
        drawCenteredLetterSpaced(g, Component.m_237115_("lwranked.ban.title").getString(),
                cx, y + 5, ACCENT_RED, 1);
        g.m_280653_(this.f_96547_, BanState.describeDuration(), cx, y + 16, TEXT_MUTED);
        int lineY = y + BAN_HEADER_H;
        for (FormattedCharSequence line : banLines) {
            g.m_280364_(this.f_96547_, line, cx, lineY, TEXT_PRIMARY);
            lineY += BAN_LINE_H;
        }
    }

    /** The menu never pauses the game. */
    @Override
    public boolean m_6913_() {
        return false;
    }

}
