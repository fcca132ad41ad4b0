/*
 * Lists replays from one of two sources and hands the chosen one to the replay loader: the
 * backend's match list (the signed-in player's matches by UUID, or a searched player's by name) or
 * the recordings returned by LocalReplays.list(). m_7856_ lays out the search, source-toggle,
 * watch, refresh, back and page-arrow buttons. loadMatches sends a GET whose JSON reply reaches
 * onMatchesLoaded, which filters the items and turns them into MatchRow values through parseRow.
 * selectedIndex and currentPage are shared by both lists and reset on every reload or source
 * switch, so refreshButtons has to run after each change to keep labels and button states in step.
 * Drawing and click hit-testing both compute the visible page window from itemsPerPage.
 * watchSelected starts either PacketReplaySession.startLocal or ReplayRouter.start and then
 * switches to ReplayLoadingScreen.
 */
package com.valranix.ranked.client.screen;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valranix.ranked.match.MatchStateMachine;
import com.valranix.ranked.network.NetworkManager;
import com.valranix.ranked.network.RestClient;
import com.valranix.ranked.network.UserInfo;
import com.valranix.ranked.replay.ReplayRouter;
import com.valranix.ranked.replay.ReplaySession;
import com.valranix.ranked.replay.packet.LocalReplays;
import com.valranix.ranked.replay.packet.PacketReplaySession;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Browser des replays : matchs du joueur (ou d'un joueur recherche) cote serveur, ou les enregistrements
 * stockes en local. Juste avant {@link ReplayLoadingScreen}, lequel prend le relais le temps de la
 * preparation du replay.
 */
public class ReplayBrowserScreen extends LWRScreenBase {

    /** Un match dans la liste (JSON backend reduit aux champs utiles). */
    private record MatchRow(String matchId, String p1Name, String p1Uuid, String p2Name, String p2Uuid,
                            @Nullable String winnerUuid, @Nullable Long durationMs,
                            @Nullable String finishedAt, String status) {
    }

    /**
     * Vertical pitch of one row; rows are drawn 2 pixels shorter, which leaves a gap between them.
     */
    private static final int ROW_HEIGHT = 26;
    /**
     * The list starts below the search row, whose field sits at y 28 with a height of 18.
     */
    private static final int LIST_TOP = 52;
    private static final int LIST_MAX_WIDTH = 380;
    /**
     * Height kept free under the list for the watch, refresh and back buttons and the page
     * indicator.
     */
    private static final int BOTTOM_RESERVED = 92;

    /**
     * ARGB colours whose high byte is alpha, so rows stay translucent over the background.
     */
    private static final int COLOR_ROW_BG = 0x40000000;
    private static final int COLOR_ROW_BG_ALT = 0x22FFFFFF;
    /**
     * Local rows use this colour in place of the background, while server rows draw it over the
     * background.
     */
    private static final int COLOR_ROW_SELECTED = 0x332FD4A0;

    /**
     * The zone is needed because an Instant carries none, and formatting day and hour fields from
     * it without a zone would throw.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd/MM HH:mm", Locale.FRANCE)
            .withZone(ZoneId.systemDefault());

    /**
     * Only one of these lists is active at a time; rowCount, rendering and selection pick between
     * them by localMode.
     */
    private final List<MatchRow> rows = new ArrayList<>();
    private final List<LocalReplays.Entry> localRows = new ArrayList<>();

    /** true = enregistrements locaux (sans serveur) ; false = replays serveur. */
    private boolean localMode = false;

    /**
     * Zero-based page number into the active list.
     */
    private int currentPage = 0;
    /**
     * Global index into the active list rather than an index within the page; -1 means nothing is
     * selected.
     */
    private int selectedIndex = -1;
    /**
     * True from the moment a server request is sent until its reply is handled, so a widget
     * rebuild does not fire a second request.
     */
    private boolean loading = false;
    @Nullable
    private Component statusMessage = null;
    private int statusColor = TEXT_MUTED;

    /**
     * Kept in fields so refreshButtons can change their state and labels; they stay null until the
     * first widget build.
     */
    @Nullable
    private Button watchPlayer1Button = null;
    @Nullable
    private Button watchPlayer2Button = null;
    @Nullable
    private Button prevPageButton = null;
    @Nullable
    private Button nextPageButton = null;

    public ReplayBrowserScreen() {
        super(Component.m_237115_("lwranked.replay.title"));
    }

    /**
     * Capped at 380 and otherwise leaves 40 pixels on each side for the page arrows, e.g. a width
     * of 300 gives 220.
     */
    private int listWidth() {
        return Math.min(LIST_MAX_WIDTH, this.f_96543_ - 80);
    }

    /**
     * Centres the list, e.g. width 500 gives listW 380 and a left edge of 60.
     */
    private int listLeft() {
        return (this.f_96543_ - listWidth()) / 2;
    }

    private int rowCount() {
        return localMode ? localRows.size() : rows.size();
    }

    /**
     * Whole rows that fit between LIST_TOP and the reserved bottom area, e.g. height 300 gives
     * (300-52-92)/26 = 6. The floor of 1 keeps the page arithmetic from dividing by zero on very
     * short windows.
     */
    private int itemsPerPage() {
        return Math.max(1, (this.f_96544_ - LIST_TOP - BOTTOM_RESERVED) / ROW_HEIGHT);
    }

    /** Recherche par nom de joueur (null = ses propres replays). */
    @Nullable
    private String searchedName = null;
    /**
     * Recreated on every widget build; searchedName is what carries the query across rebuilds.
     */
    @Nullable
    private EditBox searchField = null;

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Two button rows sit above this baseline: the watch buttons at bottomY-52 and
        // refresh/back at bottomY-26.
        int bottomY = this.f_96544_ - 26;
        int listLeft = listLeft();
        int listW = listWidth();

        // Recherche par nom
        searchField = new EditBox(this.f_96547_, listLeft, 28, Math.min(160, listW / 2), 18,
                Component.m_237115_("lwranked.replay.search_hint"));
        searchField.m_94199_(16);
        searchField.m_257771_(Component.m_237115_("lwranked.replay.search_hint"));
        // Refills the new field with the active search so a rebuild does not appear to drop the
        // query.
        if (searchedName != null) {
            searchField.m_94144_(searchedName);
        }
        this.m_142416_(searchField);
        // The search button sits right of the field with a 6-pixel gap, using the same width
        // formula as the field.
        this.m_142416_(LWRButton.secondary(listLeft + Math.min(160, listW / 2) + 6, 27, 80, 20,
                Component.m_237115_("lwranked.replay.search"), TEXT_MUTED, b -> applySearch()));

        // Bascule des onglets : replays serveur / enregistrements locaux (sans serveur)
        this.m_142416_(LWRButton.secondary(listLeft + listW - 110, 27, 110, 20,
                Component.m_237115_(localMode ? "lwranked.replay.source_server" : "lwranked.replay.source_local"),
                localMode ? ACCENT_EMERALD : TEXT_MUTED, b -> {
                    // Switching source drops the selection and page, because indexes from one list
                    // mean nothing in the other.
                    localMode = !localMode;
                    selectedIndex = -1;
                    currentPage = 0;
                    if (localMode) {
                        loadLocal();
                    } else {
                        loadMatches();
                    }
                    // Setting this same screen again rebuilds the widgets, which is how the toggle
                    // button's label and colour pick up the new localMode.
                    if (this.f_96541_ != null) {
                        this.f_96541_.m_91152_(this);
                    }
                }));

        // Two buttons share a row with a 6-pixel gap, and the right one takes the remainder so odd
        // widths still fill, e.g. listW 381 gives 187 and 188.
        int half = (listW - 6) / 2;

        // Regarder le replay du point de vue du joueur 1.
        watchPlayer1Button = this.m_142416_(LWRButton.primary(listLeft, bottomY - 52,
                half, 20, Component.m_237115_("lwranked.replay.watch_side"), ACCENT_EMERALD,
                b -> watchSelected(1)));

        // Regarder le replay du point de vue du joueur 2.
        watchPlayer2Button = this.m_142416_(LWRButton.secondary(
                listLeft + half + 6, bottomY - 52, listW - half - 6, 20,
                Component.m_237115_("lwranked.replay.watch_side"), TEXT_MUTED,
                b -> watchSelected(2)));

        // Reloads whichever source is active; both load methods also reset the page and the
        // selection.
        this.m_142416_(LWRButton.secondary(listLeft, bottomY - 26, half, 20,
                Component.m_237115_("lwranked.tournament.refresh"), TEXT_MUTED,
                b -> {
                    if (localMode) {
                        loadLocal();
                    } else {
                        loadMatches();
                    }
                }));

        this.m_142416_(LWRButton.secondary(listLeft + half + 6, bottomY - 26, listW - half - 6, 20,
                Component.m_237115_("lwranked.button.back"), TEXT_MUTED,
                b -> {
                    if (this.f_96541_ != null) {
                        this.f_96541_.m_91152_(new RankedTitleScreen());
                    }
                }));

        // Centres the arrows on the page area, e.g. 6 rows per page gives 52 + 156/2 - 10 = 120.
        int arrowY = LIST_TOP + itemsPerPage() * ROW_HEIGHT / 2 - 10;
        prevPageButton = this.m_142416_(LWRButton.secondary(listLeft - 26, arrowY, 20, 20,
                Component.m_237113_("<"), TEXT_MUTED, b -> {
                    // The arrow's enabled state already follows this test, but the check keeps the
                    // page from going below zero regardless.
                    if (currentPage > 0) {
                        currentPage--;
                        selectedIndex = -1;
                        refreshButtons();
                    }
                }));
        nextPageButton = this.m_142416_(LWRButton.secondary(listLeft + listW + 6, arrowY, 20, 20,
                Component.m_237113_(">"), TEXT_MUTED, b -> {
                    // Moves on only if the next page starts before the end of the list, e.g. 6 per
                    // page with 7 rows allows page 1, but with 6 rows it does not.
                    if ((currentPage + 1) * itemsPerPage() < rowCount()) {
                        currentPage++;
                        selectedIndex = -1;
                        refreshButtons();
                    }
                }));

        // New buttons start in their default state, so they are synced at once with the current
        // mode, selection and page.
        refreshButtons();
        // Loads only on the first build. A rebuild with rows already present, with a request
        // pending, or in local mode keeps the current list and status.
        if (!localMode && rows.isEmpty() && !loading) {
            loadMatches();
        }
    }

    /** Applique la recherche saisie (vide = ses propres replays) et recharge la liste. */
    private void applySearch() {
        // A blank or whitespace-only entry clears the search, falling back to the player's own
        // matches.
        String value = searchField == null ? "" : searchField.m_94155_().trim();
        searchedName = value.isEmpty() ? null : value;
        loadMatches();
    }

    /** Charge la liste des enregistrements locaux du joueur (aucun appel serveur). */
    private void loadLocal() {
        // Synchronous, unlike loadMatches, so the list, selection and status are all settled
        // before this returns.
        localRows.clear();
        localRows.addAll(LocalReplays.list());
        selectedIndex = -1;
        currentPage = 0;
        refreshButtons();
        if (localRows.isEmpty()) {
            setStatus(Component.m_237115_("lwranked.replay.local_empty"), TEXT_MUTED);
        } else {
            statusMessage = null;
        }
    }

    /**
     * Clears the list and shows the loading status before the request is sent, so stale rows
     * disappear at once.
     */
    private void loadMatches() {
        this.loading = true;
        rows.clear();
        selectedIndex = -1;
        currentPage = 0;
        setStatus(Component.m_237115_("lwranked.replay.loading_list"), TEXT_MUTED);
        String endpoint;
        if (searchedName != null) {
            // The name is URL-encoded, while the UUID in the other branch is appended as is; the
            // backend is asked for at most 100 items, and paging over them happens only on the
            // client.
            endpoint = "/matches?playerName=" + urlEncode(searchedName) + "&hasReplay=true&limit=100";
        } else {
            UserInfo self = NetworkManager.getSelfUser();
            // Without a search the query needs the player's own UUID; if there is none, loading
            // ends at once with an error status.
            if (self == null || self.uuid == null || self.uuid.isEmpty()) {
                this.loading = false;
                setStatus(Component.m_237115_("lwranked.error.not_authenticated"), ACCENT_RED);
                return;
            }
            endpoint = "/matches?playerUuid=" + self.uuid + "&hasReplay=true&limit=100";
        }
        // The reply is handed to onMatchesLoaded through RestClient.thenOnClientThread, so rows
        // are filled by that callback rather than by this method.
        RestClient.thenOnClientThread(RestClient.get(endpoint), this::onMatchesLoaded);
    }

    private static String urlEncode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Any reply that is not an object with an "items" key ends in load_failed, leaving rows empty
     * because loadMatches already cleared them.
     */
    private void onMatchesLoaded(JsonElement response) {
        this.loading = false;
        if (!response.isJsonObject() || !response.getAsJsonObject().has("items")) {
            setStatus(Component.m_237115_("lwranked.replay.load_failed"), ACCENT_RED);
            return;
        }
        JsonArray items = response.getAsJsonObject().getAsJsonArray("items");
        // Cleared again so only this reply's items end up in the list.
        rows.clear();
        for (JsonElement element : items) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject match = element.getAsJsonObject();
            // On n'affiche que les matchs que le backend annonce avec un replay.
            if (!match.has("hasReplay") || !match.get("hasReplay").getAsBoolean()) {
                continue;
            }
            // Items that lack the fields parseRow needs are dropped without being reported.
            MatchRow row = parseRow(match);
            if (row != null) {
                rows.add(row);
            }
        }
        // The page and selection were already reset in loadMatches, so this only refreshes button
        // states for the new row count.
        refreshButtons();
        if (rows.isEmpty()) {
            setStatus(Component.m_237115_("lwranked.replay.empty"), TEXT_MUTED);
        } else {
            statusMessage = null;
        }
    }

    @Nullable
    private static MatchRow parseRow(JsonObject match) {
        if (!match.has("id") || !match.has("players")) {
            return null;
        }
        JsonObject players = match.getAsJsonObject("players");
        if (!players.has("p1") || !players.has("p2")) {
            return null;
        }
        JsonObject p1 = players.getAsJsonObject("p1");
        JsonObject p2 = players.getAsJsonObject("p2");
        // The finish time is read only when "times" is a JSON object; any other value gives a null
        // date.
        JsonObject times = match.has("times") && match.get("times").isJsonObject()
                ? match.getAsJsonObject("times") : null;
        return new MatchRow(
                match.get("id").getAsString(),
                optString(p1, "name", "?"),
                optString(p1, "uuid", ""),
                optString(p2, "name", "?"),
                optString(p2, "uuid", ""),
                optString(match, "winnerUuid", null),
                match.has("durationMs") && !match.get("durationMs").isJsonNull()
                        ? match.get("durationMs").getAsLong() : null,
                times != null ? optString(times, "finishedAt", null) : null,
                optString(match, "status", "FINISHED")
        );
    }

    @Nullable
    private static String optString(JsonObject object, String key, @Nullable String fallback) {
        // Treats a key that is absent or holds JSON null the same way and returns the fallback for
        // both.
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : fallback;
    }

    /**
     * Syncs the watch buttons and page arrows with the mode, the selection and the page; it must
     * run after any change to these.
     */
    private void refreshButtons() {
        if (localMode) {
            if (watchPlayer1Button != null) {
                // A local recording opens as a single entry, so the first button becomes the open
                // button and its state follows whether a local row is selected.
                watchPlayer1Button.f_93623_ = selectedLocal() != null;
                watchPlayer1Button.m_93666_(Component.m_237115_("lwranked.replay.local_open"));
            }
            if (watchPlayer2Button != null) {
                // Both fields are set false for the second button in local mode, since only one
                // action applies there.
                watchPlayer2Button.f_93623_ = false;
                watchPlayer2Button.f_93624_ = false;
            }
            if (prevPageButton != null) {
                prevPageButton.f_93623_ = currentPage > 0;
            }
            if (nextPageButton != null) {
                // Same test as the next-page handler, so the arrow's state matches whether
                // pressing it would move.
                nextPageButton.f_93623_ = (currentPage + 1) * itemsPerPage() < rowCount();
            }
            return;
        }
        // Hors mode local, le second bouton redevient visible.
        if (watchPlayer2Button != null) {
            watchPlayer2Button.f_93624_ = true;
        }
        // With a row selected, each watch button shows that side's player name through
        // lwranked.replay.watch_named; with none, both fall back to the generic label.
        MatchRow selected = selectedRow();
        if (watchPlayer1Button != null) {
            watchPlayer1Button.f_93623_ = selected != null;
            watchPlayer1Button.m_93666_(selected == null
                    ? Component.m_237115_("lwranked.replay.watch_side")
                    : Component.m_237110_("lwranked.replay.watch_named", selected.p1Name()));
        }
        if (watchPlayer2Button != null) {
            watchPlayer2Button.f_93623_ = selected != null;
            watchPlayer2Button.m_93666_(selected == null
                    ? Component.m_237115_("lwranked.replay.watch_side")
                    : Component.m_237110_("lwranked.replay.watch_named", selected.p2Name()));
        }
        if (prevPageButton != null) {
            prevPageButton.f_93623_ = currentPage > 0;
        }
        if (nextPageButton != null) {
            nextPageButton.f_93623_ = (currentPage + 1) * itemsPerPage() < rowCount();
        }
    }

    /** Rendu d'une ligne du mode local : nom du joueur, fichiers disponibles, taille a droite. */
    private void renderLocalRow(GuiGraphics g, LocalReplays.Entry entry, int x, int y, int width,
                                boolean selected, boolean even) {
        // The fill is 2 pixels shorter than the row pitch; a selected row uses its highlight in
        // place of the alternating background.
        int h = ROW_HEIGHT - 2;
        g.m_280509_(x, y, x + width, y + h, selected ? COLOR_ROW_SELECTED : (even ? COLOR_ROW_BG : COLOR_ROW_BG_ALT));
        g.m_280056_(this.f_96547_, entry.playerName(), x + 8, y + 4, TEXT_PRIMARY, false);
        // A non-null selfFile picks local_both, anything else local_single.
        String sides = entry.selfFile() != null
                ? Component.m_237115_("lwranked.replay.local_both").getString()
                : Component.m_237115_("lwranked.replay.local_single").getString();
        g.m_280056_(this.f_96547_, sides, x + 8, y + 14, TEXT_DIM, false);
        // Integer division truncates to whole MiB, e.g. 1.5 MiB shows "1 Mo" and anything under 1
        // MiB shows "0 Mo". The text is right-aligned by subtracting its rendered width.
        String size = (entry.sizeBytes() / (1024 * 1024)) + " Mo";
        g.m_280056_(this.f_96547_, size, x + width - 8 - this.f_96547_.m_92895_(size), y + 4, TEXT_MUTED, false);
    }

    @Nullable
    private LocalReplays.Entry selectedLocal() {
        // The bounds check makes a stale index after a list change give null instead of throwing.
        return selectedIndex >= 0 && selectedIndex < localRows.size() ? localRows.get(selectedIndex) : null;
    }

    @Nullable
    private MatchRow selectedRow() {
        return selectedIndex >= 0 && selectedIndex < rows.size() ? rows.get(selectedIndex) : null;
    }

    /**
     * Gives "" when there is no signed-in user or no UUID, so the comparisons below simply do not
     * match instead of hitting a null.
     */
    private String selfUuid() {
        UserInfo self = NetworkManager.getSelfUser();
        return self != null && self.uuid != null ? self.uuid : "";
    }

    private boolean selfIsPlayer1(MatchRow row) {
        // The comparison ignores case.
        return row.p1Uuid().equalsIgnoreCase(selfUuid());
    }

    /** Nom de l'adversaire du point de vue du joueur. */
    private String opponentName(MatchRow row) {
        // Whenever the signed-in player is not player 1 the name shown is p1's, including a
        // searched player's match that the signed-in player did not play.
        return selfIsPlayer1(row) ? row.p2Name() : row.p1Name();
    }

    /**
     * Regarde le match selectionne du point de vue du joueur 1 (side = 1) ou du joueur 2 (side = 2).
     * En mode local, ouvre l'enregistrement selectionne sans appel serveur.
     */
    private void watchSelected(int side) {
        if (this.f_96541_ == null) {
            return;
        }
        // Replays are refused while a ranked match is running, and the reason is shown as a status
        // line.
        if (MatchStateMachine.isInRankedMatch()) {
            setStatus(Component.m_237115_("lwranked.replay.busy_match"), ACCENT_RED);
            return;
        }
        if (localMode) {
            LocalReplays.Entry entry = selectedLocal();
            if (entry == null) {
                return;
            }
            // Local playback starts from the entry itself, with no server call and no side choice.
            PacketReplaySession.startLocal(entry);
            this.f_96541_.m_91152_(new ReplayLoadingScreen());
            return;
        }
        MatchRow row = selectedRow();
        if (row == null) {
            return;
        }
        // Le ReplayRouter prepare le replay ; l'ecran de chargement suit sa progression.
        ReplayRouter.start(row.matchId(), side);
        this.f_96541_.m_91152_(new ReplayLoadingScreen());
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int mouseButton) {
        // Only the left button (0) selects rows; a click that misses every row falls through to
        // super so the widgets still get it.
        if (mouseButton == 0) {
            int index = rowAt(mouseX, mouseY);
            if (index >= 0) {
                selectedIndex = index;
                // Selection changes button labels and states, so they are refreshed straight away.
                refreshButtons();
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, mouseButton);
    }

    /** Index de ligne (global) sous le curseur, ou -1. */
    private int rowAt(double mouseX, double mouseY) {
        int listLeft = listLeft();
        int listW = listWidth();
        // Clicks outside the list's horizontal band never hit a row, which keeps the side arrows
        // clickable.
        if (mouseX < listLeft || mouseX > listLeft + listW) {
            return -1;
        }
        int perPage = itemsPerPage();
        int start = currentPage * perPage;
        int end = Math.min(start + perPage, rowCount());
        for (int i = start; i < end; i++) {
            int y = LIST_TOP + (i - start) * ROW_HEIGHT;
            if (mouseY >= y && mouseY < y + ROW_HEIGHT) {
                return i;
            }
        }
        return -1;
    }

    private void setStatus(Component message, int color) {
        statusMessage = message;
        statusColor = color;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Draws the background first, then the title, its underline, the rows, the page indicator
        // and the status.
        m_280273_(g);

        int cx = this.f_96543_ / 2;
        drawCenteredLetterSpaced(g, this.f_96539_.getString(), cx, 16, TEXT_PRIMARY, 2);
        g.m_280509_(cx - 30, 28, cx + 30, 29, ACCENT_EMERALD);

        int listLeft = listLeft();
        int listW = listWidth();
        int perPage = itemsPerPage();
        // Same page window as rowAt, so what is drawn and what is clickable line up.
        int start = currentPage * perPage;
        int end = Math.min(start + perPage, rowCount());
        for (int i = start; i < end; i++) {
            int y = LIST_TOP + (i - start) * ROW_HEIGHT;
            if (localMode) {
                // Alternation counts from the top of the page, so each page starts with the same
                // shade.
                renderLocalRow(g, localRows.get(i), listLeft, y, listW, i == selectedIndex, (i - start) % 2 == 0);
            } else {
                renderRow(g, rows.get(i), listLeft, y, listW, i == selectedIndex, (i - start) % 2 == 0);
            }
        }

        if (rowCount() > perPage) {
            // Ceiling division, e.g. 13 rows with 6 per page gives (13+5)/6 = 3 pages.
            int totalPages = (rowCount() + perPage - 1) / perPage;
            String indicator = (currentPage + 1) + " / " + totalPages;
            g.m_280137_(this.f_96547_, indicator, cx, this.f_96544_ - 66, TEXT_DIM);
        }

        if (statusMessage != null) {
            // With no rows the status sits at the top of the list area, otherwise on the page
            // indicator's line.
            int statusY = rowCount() == 0 ? LIST_TOP + 20 : this.f_96544_ - 66;
            int maxWidth = Math.min(listWidth(), this.f_96543_ - 40);
            // Long messages wrap to the list width, each line advancing by the font height plus 2.
            for (FormattedCharSequence line : this.f_96547_.m_92923_(statusMessage, maxWidth)) {
                g.m_280364_(this.f_96547_, line, cx, statusY, statusColor);
                statusY += this.f_96547_.f_92710_ + 2;
            }
        }

        // super runs last so the widgets are drawn over the list and the status.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    private void renderRow(GuiGraphics g, MatchRow row, int x, int y, int width,
                           boolean selected, boolean even) {
        int h = ROW_HEIGHT - 2;
        // The background is always drawn, and the selected row gets its tint and a 2-pixel emerald
        // bar on top of it.
        g.m_280509_(x, y, x + width, y + h, even ? COLOR_ROW_BG : COLOR_ROW_BG_ALT);
        if (selected) {
            g.m_280509_(x, y, x + width, y + h, COLOR_ROW_SELECTED);
            g.m_280509_(x, y, x + 2, y + h, ACCENT_EMERALD);
        }

        // Ligne 1 : adversaire + duree a droite.
        g.m_280056_(this.f_96547_, "vs " + opponentName(row), x + 8, y + 4, TEXT_PRIMARY, false);
        // A missing duration shows "--:--" in place of formatTime's output.
        String duration = row.durationMs() != null ? ReplaySession.formatTime(row.durationMs()) : "--:--";
        g.m_280056_(this.f_96547_, duration, x + width - 8 - this.f_96547_.m_92895_(duration), y + 4, TEXT_MUTED, false);

        // Ligne 2 : resultat du point de vue du joueur + date a droite.
        String result;
        int resultColor;
        // The result is relative to the signed-in player: no winner gives result_none, a winner
        // UUID equal to selfUuid (ignoring case) gives a win, and any other winner a loss.
        if (row.winnerUuid() == null) {
            result = Component.m_237115_("lwranked.replay.result_none").getString();
            resultColor = TEXT_DIM;
        } else if (row.winnerUuid().equalsIgnoreCase(selfUuid())) {
            result = Component.m_237115_("lwranked.replay.result_win").getString();
            resultColor = ACCENT_EMERALD;
        } else {
            result = Component.m_237115_("lwranked.replay.result_loss").getString();
            resultColor = ACCENT_RED;
        }
        g.m_280056_(this.f_96547_, result, x + 8, y + 14, resultColor, false);

        // The date is left out when it is missing or unparseable, and right-aligned when present.
        String date = formatDate(row.finishedAt());
        if (date != null) {
            g.m_280056_(this.f_96547_, date, x + width - 8 - this.f_96547_.m_92895_(date), y + 14, TEXT_DIM, false);
        }
    }

    @Nullable
    private static String formatDate(@Nullable String iso) {
        if (iso == null) {
            return null;
        }
        try {
            return DATE_FORMAT.format(Instant.parse(iso));
        } catch (RuntimeException e) {
            return null;
        }
    }
}
