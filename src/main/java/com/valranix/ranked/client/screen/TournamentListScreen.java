/*
 * Shows a paged table of tournaments fetched once from the REST endpoint, keeping only entries
 * that have an id and a REGISTRATION, SEEDING or IN_PROGRESS status. m_7856_ builds the buttons
 * and the code field, then starts loadTournaments when nothing is loaded. The response fills the
 * tournaments list, and rebuildJoinButtons clamps currentPage and enables the page arrows. Each
 * render pass draws the current page and stores each row's click rectangle in its entry, and
 * m_6375_ reads those rectangles back to either join a REGISTRATION row or open the lobby. Joining
 * sends TOURNAMENT_JOIN with the typed code, going through TournamentLiveSpectateNoticeScreen
 * first for live-spectate tournaments.
 */
package com.valranix.ranked.client.screen;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valranix.ranked.network.NetworkManager;
import com.valranix.ranked.network.RestClient;
import com.valranix.ranked.network.WebLinkManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/**
 * Tournament list as its own screen.
 *
 * Data flow: on open it does a one-shot REST GET /tournaments?limit=50
 * and lists the tournaments that are still open or running.
 */
public class TournamentListScreen extends LWRScreenBase {

    private static final int COLOR_WHITE = 0xFFFFFFFF;
    private static final int COLOR_MUTED = 0xFFAAAAAA;

    private static final int COLOR_GREEN = 0xFF55FF55;
    private static final int COLOR_YELLOW = 0xFFFFFF55;
    private static final int COLOR_RED = 0xFFFF5555;
    private static final int COLOR_PRIVATE = 0xFFFF9900;
    private static final int COLOR_PUBLIC = 0xFF55AAFF;

    private static final int COLOR_ROW_BG = 0x40000000;
    private static final int COLOR_ROW_BG_ALT = 0x30FFFFFF;

    private static final int ROW_HEIGHT = 24;
    private static final int LIST_TOP = 60;
    private static final int LIST_MAX_WIDTH = 380;
    private static final int BUTTON_WIDTH = 60;

    /**
     * Sent as the limit query parameter; the status filter runs afterwards on the client, so fewer
     * rows than this may be shown.
     */
    private static final int FETCH_LIMIT = 50;
    private static final int BOTTOM_RESERVED = 80;
    private static final int NOTICE_Y = 33;

    /**
     * Filtered tournaments in server order; cleared at the start of each load and indexed by
     * currentPage * itemsPerPage() for both drawing and clicks.
     */
    private final List<TournamentEntry> tournaments = new ArrayList<>();
    /**
     * Zero-based; rebuildJoinButtons pulls it back to the last page whenever the list shrinks or
     * the page size changes.
     */
    private int currentPage = 0;
    /**
     * Prevents overlapping requests: it is set in loadTournaments and cleared only in
     * handleTournamentResponse.
     */
    private boolean loading = false;
    @Nullable
    private Component statusMessage = null;
    private int statusColor = COLOR_WHITE;
    @Nullable
    private Button prevPageButton = null;
    @Nullable
    private Button nextPageButton = null;
    /**
     * Example: with f_96543_ 320 the list is min(380, 240) = 240 wide and starts at (320 - 240) /
     * 2 = 40.
     */
    private int listWidth() { return Math.min(LIST_MAX_WIDTH, this.f_96543_ - 80); }
    private int listLeft() { return (this.f_96543_ - listWidth()) / 2; }
    /**
     * Counts the rows that fit between LIST_TOP and the BOTTOM_RESERVED strip, never fewer than
     * one. Example: f_96544_ 240 gives (240 - 80 - 60) / 24 = 4 rows per page.
     */
    private int itemsPerPage() { return Math.max(1, (this.f_96544_ - BOTTOM_RESERVED - LIST_TOP) / ROW_HEIGHT); }
    private int pageIndicatorY() { return this.f_96544_ - 74; }

    // Code box is the one text input on this screen; the same code is sent
    // for whichever tournament the player joins.
    @Nullable
    private EditBox codeField = null;
    /**
     * Holds the code text between runs of m_7856_; it starts as the constructor argument.
     */
    private String pendingCode;

    /** Seeds the code field, so a code carried here from somewhere else
     *  is already filled in when this screen opens. */
    public TournamentListScreen(String initialCode) {
        super(Component.m_237115_("lwranked.tournaments.title"));
        this.pendingCode = initialCode;
    }

    /**
     * Opens with an empty code box.
     */
    public TournamentListScreen() {
        this("");
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        int centerX = this.f_96543_ / 2;
        int bottomY = this.f_96544_ - 30;

        // A later run of m_7856_ replaces the old EditBox, so its current text is saved first;
        // otherwise a code typed before the rebuild would be lost.
        if (codeField != null) {
            pendingCode = codeField.m_94155_();
        }

        this.m_142416_(Button.m_253074_(
                Component.m_237115_("lwranked.tournament.refresh"),
                btn -> loadTournaments())
                .m_252987_(centerX - 50, bottomY - 30, 100, 20)
                .m_253136_());

        this.m_142416_(createBackToMainButton(bottomY));

        // The arrows sit level with the middle of a full page. Example: 4 rows per page gives 60 +
        // 96 / 2 - 10 = 98.
        int pageNavY = LIST_TOP + (itemsPerPage() * ROW_HEIGHT) / 2 - 10;
        int listW = listWidth();
        int listLeft = listLeft();
        int listRight = listLeft + listW;

        // The back arrow steps down only from pages above zero, and the forward arrow steps up
        // only while (currentPage + 1) * itemsPerPage() is below the list size. Both call
        // rebuildJoinButtons to refresh their enabled state.
        prevPageButton = Button.m_253074_(
                Component.m_237113_("<"),
                btn -> { if (currentPage > 0) { currentPage--; rebuildJoinButtons(); } })
                .m_252987_(listLeft - 26, pageNavY, 20, 20)
                .m_253136_();
        this.m_142416_(prevPageButton);

        nextPageButton = Button.m_253074_(
                Component.m_237113_(">"),
                btn -> { if ((currentPage + 1) * itemsPerPage() < tournaments.size()) { currentPage++; rebuildJoinButtons(); } })
                .m_252987_(listRight + 6, pageNavY, 20, 20)
                .m_253136_();
        this.m_142416_(nextPageButton);

        // The code box takes at most 120 pixels or half the list width, aligned with the list's
        // left edge.
        int codeW = Math.min(120, listW / 2);
        this.codeField = new EditBox(this.f_96547_, listLeft, this.f_96544_ - 78, codeW, 18,
                Component.m_237115_("lwranked.tournament.code_hint"));
        this.codeField.m_94199_(6);
        this.codeField.m_257771_(Component.m_237115_("lwranked.tournament.code_hint"));
        // The predicate rejects any text containing a character that isn't a letter or digit, so
        // spaces and punctuation can't be entered; case is normalised later in joinTournament.
        this.codeField.m_94153_(s -> s.chars().allMatch(Character::isLetterOrDigit));
        this.codeField.m_94144_(pendingCode);
        this.m_142416_(this.codeField);

        // Re-applies page clamping and arrow states against the new itemsPerPage() when m_7856_
        // runs again.
        rebuildJoinButtons();

        // A fetch starts only when nothing is loaded and no request is pending, so later re-inits
        // keep the rows already shown.
        if (tournaments.isEmpty() && !loading) loadTournaments();
    }

    // =====================================================================
    // Loading
    // =====================================================================

    private void loadTournaments() {
        // A second refresh while a request is running is ignored rather than queued.
        if (loading) return;
        loading = true;
        statusMessage = Component.m_237115_("lwranked.tournament.loading");
        statusColor = COLOR_YELLOW;
        // Old rows are cleared before the request, so the loading message is drawn at the
        // empty-list position and clicks match no row until the response arrives.
        tournaments.clear();
        currentPage = 0;
        rebuildJoinButtons();

        String path = "/tournaments?limit=" + FETCH_LIMIT;
        String token = NetworkManager.getAuthToken();
        // The authenticated request is used only when NetworkManager holds a non-empty token;
        // otherwise the plain GET is used.
        CompletableFuture<JsonElement> future = (token != null && !token.isEmpty())
                ? RestClient.getAuthed(path)
                : RestClient.get(path);

        // The parsed body is passed to handleTournamentResponse through
        // RestClient.thenOnClientThread.
        RestClient.thenOnClientThread(future, this::handleTournamentResponse);
    }

    private void handleTournamentResponse(JsonElement response) {
        loading = false;

        // Three shapes are accepted. An object with an error key shows describeError in red and
        // returns with the list still empty. An object wrapping the array under tournaments, or
        // failing that data, is parsed. A bare array is parsed directly. Anything else ends with
        // the none message.
        if (response.isJsonObject()) {
            JsonObject obj = response.getAsJsonObject();
            if (obj.has("error")) {
                statusMessage = Component.m_237113_(describeError(obj));
                statusColor = COLOR_RED;
                return;
            }

            if      (obj.has("tournaments") && obj.get("tournaments").isJsonArray())
                parseTournamentArray(obj.getAsJsonArray("tournaments"));
            else if (obj.has("data") && obj.get("data").isJsonArray())
                parseTournamentArray(obj.getAsJsonArray("data"));
        } else if (response.isJsonArray()) {
            parseTournamentArray(response.getAsJsonArray());
        }

        if (tournaments.isEmpty()) {
            statusMessage = Component.m_237115_("lwranked.tournament.none");
            statusColor = COLOR_MUTED;
        } else {
            statusMessage = null;
        }
        rebuildJoinButtons();
    }

    /**
     * Each object becomes a TournamentEntry with defaults for missing fields, and non-object
     * elements are skipped. status falls back to the state key and then to REGISTRATION, so an
     * entry with neither key is listed and joinable.
     */
    private void parseTournamentArray(JsonArray array) {
        for (JsonElement elem : array) {
            if (!elem.isJsonObject()) continue;
            JsonObject t = elem.getAsJsonObject();

            TournamentEntry entry = new TournamentEntry();
            entry.tournamentId = t.has("tournamentId")              ? t.get("tournamentId").getAsString()
                               : "";
            entry.name         = t.has("name")                  ? t.get("name").getAsString()         : "Unknown";
            entry.playerCount  = t.has("playerCount")               ? t.get("playerCount").getAsInt()      : 0;
            entry.maxPlayers   = t.has("maxPlayers")                ? t.get("maxPlayers").getAsInt()       : 0;
            entry.status       = t.has("status")                    ? t.get("status").getAsString()
                               : t.has("state")                     ? t.get("state").getAsString()
                               : "REGISTRATION";
            // isPrivate is true only when the key is present and true; liveSpectate also treats a
            // JSON null as false.
            entry.isPrivate    = t.has("isPrivate") && t.get("isPrivate").getAsBoolean();
            entry.liveSpectate = t.has("liveSpectate") && !t.get("liveSpectate").isJsonNull()
                               && t.get("liveSpectate").getAsBoolean();

            // An entry is kept only with a non-empty tournamentId, which join and lobby both use,
            // and a status accepted by isListable.
            if (!entry.tournamentId.isEmpty() && isListable(entry.status)) {
                tournaments.add(entry);
            }
        }
    }

    private static boolean isListable(String status) {
        return "REGISTRATION".equals(status) || "SEEDING".equals(status) || "IN_PROGRESS".equals(status);
    }

    /**
     * Prefers a non-null message field, then the error field's text, then a fixed fallback.
     */
    private static String describeError(JsonObject obj) {
        if (obj.has("message") && !obj.get("message").isJsonNull()) {
            return obj.get("message").getAsString();
        }
        return obj.has("error") ? obj.get("error").getAsString() : "Unknown error";
    }

    /**
     * Example: 9 tournaments at 4 per page give maxPage (9 - 1) / 4 = 2. An empty list gives -1 /
     * 4 = 0 under integer division, so currentPage becomes 0.
     */
    private void rebuildJoinButtons() {
        int perPage = itemsPerPage();
        int maxPage = Math.max(0, (tournaments.size() - 1) / perPage);
        if (currentPage > maxPage) currentPage = maxPage;

        // The back arrow is enabled only past page 0, and the forward arrow only when a row exists
        // beyond this page.
        if (prevPageButton != null) prevPageButton.f_93623_ = (currentPage > 0);
        if (nextPageButton != null) {
            boolean hasNext = ((currentPage + 1) * perPage) < tournaments.size();
            nextPageButton.f_93623_ = hasNext;
        }
    }

    // =====================================================================
    // Rendering
    // =====================================================================

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);
        int cx = this.f_96543_ / 2;

        guiGraphics.m_280653_(this.f_96547_, Component.m_237115_("lwranked.tournaments.title"), cx, 20, COLOR_WHITE);

        // Call to action for hosting: tournaments are created on the website.
        guiGraphics.m_280653_(this.f_96547_,
                Component.m_237110_("lwranked.tournament.create_on_website",
                        WebLinkManager.getWebSiteUrl()),
                cx, NOTICE_Y, ACCENT_AMBER);

        renderTournamentList(guiGraphics, mouseX, mouseY);

        // With no rows the message is centred 50 pixels below the list top; otherwise it sits 12
        // pixels above the page indicator.
        if (statusMessage != null) {
            guiGraphics.m_280653_(this.f_96547_, statusMessage, cx,
                    tournaments.isEmpty() ? LIST_TOP + 50 : pageIndicatorY() - 12, statusColor);
        }

        // Called after the custom drawing, so anything super.m_88315_ draws lands on top of the
        // rows.
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    private void renderTournamentList(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        int cx = this.f_96543_ / 2;
        int listW = listWidth();
        int listLeft = listLeft();
        int perPage = itemsPerPage();

        // Columns are measured from the list's right edge: players sit 180 pixels in, status 100
        // pixels in, and the action label BUTTON_WIDTH + 5 in.
        int playersFromRight = 180;
        int playersX = listLeft + listW - playersFromRight;
        int statusX = listLeft + listW - 100;

        guiGraphics.m_280430_(this.f_96547_, Component.m_237115_("lwranked.tournament.name"),
                listLeft + 5, LIST_TOP - 15, COLOR_MUTED);
        guiGraphics.m_280430_(this.f_96547_, Component.m_237115_("lwranked.tournament.players"),
                playersX, LIST_TOP - 15, COLOR_MUTED);
        guiGraphics.m_280430_(this.f_96547_, Component.m_237115_("lwranked.tournament.status_header"),
                statusX, LIST_TOP - 15, COLOR_MUTED);

        // Only the slice from startIdx up to endIdx is drawn, and endIdx stops at the list size on
        // a partly filled last page.
        int startIdx = currentPage * perPage;
        int endIdx = Math.min(startIdx + perPage, tournaments.size());

        for (int i = startIdx; i < endIdx; i++) {
            TournamentEntry entry = tournaments.get(i);
            int y = LIST_TOP + (i - startIdx) * ROW_HEIGHT;
            // The shade alternates by absolute index, so a tournament keeps its shade when pages
            // change.
            int bg = (i % 2 == 0) ? COLOR_ROW_BG : COLOR_ROW_BG_ALT;

            guiGraphics.m_280509_(listLeft, y, listLeft + listW, y + ROW_HEIGHT - 2, bg);

            Component visBadge  = entry.isPrivate ? Component.m_237115_("lwranked.tournament.private_badge") : Component.m_237115_("lwranked.tournament.public_badge");
            int       visColor  = entry.isPrivate ? COLOR_PRIVATE : COLOR_PUBLIC;
            Component liveBadge = entry.liveSpectate
                                ? Component.m_237115_("lwranked.tournament.live_badge") : null;

            int nameX   = listLeft + 5;
            // This is the width of the visibility badge plus, for live-spectate rows, the live
            // badge, each preceded by a 5-pixel gap.
            int badgeTotalW = 5 + this.f_96547_.m_92852_(visBadge)
                    + (liveBadge != null ? 5 + this.f_96547_.m_92852_(liveBadge) : 0);
            // The name gets whatever lies left of the players column after the badges and their
            // 5-pixel gaps. With listLeft 50 and listW 380, playersX is 250, so the name may use 189 minus the
            // badge width.
            int nameAvail = (playersX - 6) - nameX - badgeTotalW;
            String shownName = entry.name;
            // A name that is too long is cut to nameAvail minus the ellipsis width, clamped at
            // zero when badges leave no room, and the ellipsis is appended.
            if (this.f_96547_.m_92895_(shownName) > nameAvail) {
                int ellipsisW = this.f_96547_.m_92895_("...");
                shownName = this.f_96547_.m_92834_(shownName, Math.max(0, nameAvail - ellipsisW)) + "...";
            }
            guiGraphics.m_280488_(this.f_96547_, shownName, nameX, y + 6, COLOR_WHITE);
            int shownNameW = this.f_96547_.m_92895_(shownName);
            // Badges follow the name as actually drawn, so a short name pulls them left.
            int badgeX = nameX + shownNameW + 5;
            guiGraphics.m_280430_(this.f_96547_, visBadge, badgeX, y + 6, visColor);
            if (liveBadge != null) {
                guiGraphics.m_280430_(this.f_96547_, liveBadge,
                        badgeX + this.f_96547_.m_92852_(visBadge) + 5, y + 6,
                        ACCENT_AMBER);
            }

            String playersText = entry.playerCount + "/" + entry.maxPlayers;
            guiGraphics.m_280488_(this.f_96547_, playersText, playersX, y + 6, COLOR_WHITE);

            int rowStatusColor = getStatusColor(entry.status);
            guiGraphics.m_280488_(this.f_96547_, entry.status, statusX, y + 6, rowStatusColor);

            int actionX = listLeft + listW - BUTTON_WIDTH - 5;
            int actionY = y + 2;
            // Hover tests the same 60 by 20 rectangle that m_6375_ later reads from the entry;
            // hovering only recolours the label.
            boolean actionHovered = mouseX >= actionX && mouseX <= actionX + BUTTON_WIDTH &&
                         mouseY >= actionY && mouseY <= actionY + (ROW_HEIGHT - 4);
            int actionColor = actionHovered ? COLOR_GREEN : COLOR_WHITE;

            // REGISTRATION rows get the join label, and other listed statuses get the open label,
            // matching the click handling.
            Component actionLabel = "REGISTRATION".equals(entry.status)
                         ? Component.m_237115_("lwranked.tournament.join") : Component.m_237115_("lwranked.tournament.open");
            guiGraphics.m_280430_(this.f_96547_, actionLabel, actionX + 5, y + 6, actionColor);

            // Hit rectangles are recorded while drawing, so clicks use positions from the most
            // recent frame.
            entry.joinBtnX = actionX;
            entry.joinBtnY = actionY;
            entry.joinBtnW = BUTTON_WIDTH;
            entry.joinBtnH = 20;
            entry.rowY = y;
        }

        // Example: 9 tournaments at 4 per page give ceil(2.25) = 3 pages. The indicator shows
        // 1-based numbers and is hidden for one page or none.
        int totalPages = (int) Math.ceil((double) tournaments.size() / perPage);
        if (totalPages > 1) {
            String pageText = (currentPage + 1) + " / " + totalPages;
            guiGraphics.m_280137_(this.f_96547_, pageText, cx, pageIndicatorY(), COLOR_MUTED);
        }
    }

    /**
     * SEEDING and any status not listed here are drawn white.
     */
    private int getStatusColor(String status) {
        return switch (status) {
            case "REGISTRATION" -> COLOR_GREEN;
            case "IN_PROGRESS"  -> COLOR_YELLOW;
            case "COMPLETED"    -> COLOR_MUTED;
            case "CANCELLED"    -> COLOR_RED;
            default             -> COLOR_WHITE;
        };
    }

    // =====================================================================
    // Input
    // =====================================================================

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only button 0 is handled here; other buttons, and clicks that miss the current page's
        // rows, go to super.m_6375_.
        if (button == 0) {
            int perPage = itemsPerPage();
            int startIdx = currentPage * perPage;
            int endIdx = Math.min(startIdx + perPage, tournaments.size());

            int listLeft = listLeft();
            int listRight = listLeft + listWidth();
            for (int i = startIdx; i < endIdx; i++) {
                TournamentEntry entry = tournaments.get(i);
                boolean onAction = mouseX >= entry.joinBtnX && mouseX <= entry.joinBtnX + entry.joinBtnW &&
                         mouseY >= entry.joinBtnY && mouseY <= entry.joinBtnY + entry.joinBtnH;
                boolean onRow = mouseX >= listLeft && mouseX <= listRight &&
                        mouseY >= entry.rowY && mouseY <= entry.rowY + ROW_HEIGHT - 2;

                // Checked first, so a click on the action area of a REGISTRATION row joins instead
                // of opening the lobby.
                if (onAction && "REGISTRATION".equals(entry.status)) {
                    requestJoin(entry);
                    return true;
                }
                // Any other click on the row (or the Open action) goes to the lobby.
                if (onAction || onRow) {
                    openLobby(entry.tournamentId);
                    return true;
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    // =====================================================================
    // Join
    // =====================================================================

    private void openLobby(String tournamentId) {
        // Records the tournament in TournamentClientState before switching screens; the switch is
        // skipped when f_96541_ is null.
        TournamentClientState.setCurrentTournament(tournamentId);
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(new TournamentLobbyScreen(tournamentId));
        }
    }

    private void requestJoin(TournamentEntry entry) {
        // The code is read at click time and captured in the notice screen's callbacks, so
        // cancelling reopens a fresh list that still holds the same code.
        String code = codeField != null ? codeField.m_94155_() : "";
        if (!entry.liveSpectate) {
            joinTournament(entry.tournamentId, code);
            return;
        }

        // Live-spectate tournaments need the player to confirm the notice
        // before the join is sent; cancelling returns to this list.
        if (this.f_96541_ != null) {
            // The confirm callback returns joinTournament's result, so the notice screen can show
            // its own error when the join is refused.
            this.f_96541_.m_91152_(new TournamentLiveSpectateNoticeScreen(
                    entry.name,
                    () -> joinTournament(entry.tournamentId, code),
                    () -> new TournamentListScreen(code)));
        }
    }

    /** Sends the join and moves to the lobby. Returns false when the
     *  client isn't connected and authenticated. */
    private boolean joinTournament(String tournamentId, String rawCode) {
        // Nothing is sent unless NetworkManager reports the client as both connected and
        // authenticated.
        if (!NetworkManager.isConnected() || !NetworkManager.isAuthenticated()) {
            statusMessage = Component.m_237115_("lwranked.error.not_authenticated");
            statusColor = COLOR_RED;
            return false;
        }
        JsonObject payload = new JsonObject();
        payload.addProperty("tournamentId", tournamentId);
        // Example: " ab12 " becomes "AB12"; an empty or blank code leaves the code property out of
        // the payload entirely.
        String code = rawCode.trim().toUpperCase(Locale.ROOT);
        if (!code.isEmpty()) payload.addProperty("code", code);
        NetworkManager.send("TOURNAMENT_JOIN", payload);

        // Straight to the lobby after sending the join.
        openLobby(tournamentId);
        return true;
    }

    // =====================================================================
    // Data
    // =====================================================================

    private static class TournamentEntry {
        /**
         * Per-row data parsed from JSON, plus hit-test geometry written by renderTournamentList.
         */
        String tournamentId  = "";
        String name          = "";
        int playerCount      = 0;
        int maxPlayers       = 0;
        String status        = "REGISTRATION";
        boolean isPrivate    = false;
        boolean liveSpectate = false;
        /**
         * Click rectangle of the action label, refilled on each draw.
         */
        int joinBtnX = 0, joinBtnY = 0, joinBtnW = 0, joinBtnH = 0;
        /**
         * Starts far above the screen, so a row that has not been drawn yet can't match a row
         * click.
         */
        int rowY = -1000;
    }
}
