/*
 * Shows the lobby for one tournament and lets the player start it, open its bracket or leave it.
 * Setup adds the buttons, marks this tournament as current in TournamentClientState, registers one
 * ERROR listener on NetworkManager and starts a REST fetch. The periodic override re-fetches on a
 * countdown, and each response updates the shared TournamentClientState. Every render pass reads
 * that state back and recomputes which buttons are active. The ERROR listener stays registered
 * until the m_7861_ override removes it, so listener and screen lifetimes match.
 */
package com.valranix.ranked.client.screen;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valranix.ranked.network.NetworkManager;
import com.valranix.ranked.network.RestClient;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Lobby for a tournament. Auto-refreshes and allows starting or leaving it. */
public class TournamentLobbyScreen extends LWRScreenBase {
    private static final int COLOR_WHITE = 0xFFFFFFFF;
    private static final int COLOR_MUTED = 0xFFAAAAAA;
    private static final int COLOR_GREEN = 0xFF55FF55;
    private static final int COLOR_YELLOW = 0xFFFFFF55;
    private static final int COLOR_RED = 0xFFFF5555;

    private static final int BUTTON_WIDTH = 150;
    private static final int REFRESH_PERIOD_TICKS = 100;

    private final String tournamentId;
    /**
     * Starts true so that, before any response and with no cached info, render draws the loading
     * text.
     */
    private boolean loading = true;
    /**
     * Counts down once per m_86600_ call; starting from 100 it reaches 0 after 100 calls, and the
     * next call reloads, so a fetch happens every 101 calls.
     */
    private int refreshCountdown = REFRESH_PERIOD_TICKS;
    /**
     * Set when a start POST is sent and cleared only by an error, so a successful start leaves the
     * start button disabled for the rest of the screen's life.
     */
    private boolean startRequested = false;

    @Nullable private Component statusMessage = null;
    private int statusColor = COLOR_WHITE;

    @Nullable private Button startButton = null;
    @Nullable private Button bracketButton = null;
    @Nullable private Button leaveButton = null;
    /**
     * Holds the exact lambda passed to NetworkManager.on so the same instance can be handed to
     * off; null means no listener is currently registered.
     */
    @Nullable private Consumer<JsonObject> errorHandler = null;

    public TournamentLobbyScreen(String tournamentId) {
        super(Component.m_237115_("lwranked.tournament.lobby_title"));
        this.tournamentId = tournamentId;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        int centerX = this.f_96543_ / 2;
        int buttonY = this.f_96544_ - 100;

        // The start and bracket buttons sit side by side, 10 px either side of centre, and the
        // leave button is centred 30 px below them.
        startButton = Button.m_253074_(
            Component.m_237115_("lwranked.tournament.start"),
            btn -> startTournament()
        ).m_252987_(centerX - BUTTON_WIDTH - 10, buttonY, BUTTON_WIDTH, 20).m_253136_();
        this.m_142416_(startButton);

        bracketButton = Button.m_253074_(
            Component.m_237115_("lwranked.tournament.view_bracket"),
            btn -> { if (this.f_96541_ != null) this.f_96541_.m_91152_(new BracketScreen(tournamentId, this)); }
        ).m_252987_(centerX + 10, buttonY, BUTTON_WIDTH, 20).m_253136_();
        this.m_142416_(bracketButton);

        leaveButton = Button.m_253074_(
            Component.m_237115_("lwranked.tournament.leave"),
            btn -> leaveTournament()
        ).m_252987_(centerX - BUTTON_WIDTH / 2, buttonY + 30, BUTTON_WIDTH, 20).m_253136_();
        this.m_142416_(leaveButton);

        this.m_142416_(createBackButton(this.f_96544_ - 30, new TournamentListScreen()));

        // Marks this tournament as current before the first fetch; both the ACCOUNT_NOT_LINKED
        // error path and leaving reset it to null.
        TournamentClientState.setCurrentTournament(tournamentId);
        registerHandlers();
        loadTournamentInfo();
    }

    private void registerHandlers() {
        // The guard stops a repeated setup call from registering a second ERROR listener that
        // unregisterHandlers would never remove.
        if (errorHandler != null) return;

        errorHandler = data -> {
            // A missing code becomes an empty string, which falls through to the generic message
            // branch.
            String code = data.has("code") ? data.get("code").getAsString() : "";
            if ("ACCOUNT_NOT_LINKED".equals(code)) {
                TournamentClientState.setCurrentTournament(null);
                // Only switches screens if this lobby is still the one displayed, so an error
                // arriving after the player navigated away does not pull them back.
                if (this.f_96541_ != null && this.f_96541_.f_91080_ == this) {
                    this.f_96541_.m_91152_(new AccountLinkRequiredScreen(TournamentListScreen::new));
                }
                return;
            }
            String msg = data.has("message") ? data.get("message").getAsString() : "Unknown error";
            statusMessage = Component.m_237113_(msg);
            statusColor = COLOR_RED;
            // Clearing the pending start lets the player retry; updateButtonStates re-enables
            // start only if the cached state is still REGISTRATION.
            startRequested = false;
            updateButtonStates();
        };

        NetworkManager.on("ERROR", errorHandler);
    }

    private void unregisterHandlers() {
        if (errorHandler != null) {
            NetworkManager.off("ERROR", errorHandler);
            errorHandler = null;
        }
    }

    @Override
    public void m_7861_() {
        super.m_7861_();
        unregisterHandlers();
    }

    @Override
    public void m_86600_() {
        super.m_86600_();

        if (refreshCountdown > 0) {
            refreshCountdown--;
        } else {
            refreshCountdown = REFRESH_PERIOD_TICKS;
            loadTournamentInfo();
        }
    }

    private void loadTournamentInfo() {
        loading = true;
        // Existing messages such as an error or "started" are not overwritten by the loading text
        // on each periodic refresh.
        if (statusMessage == null) {
            statusMessage = Component.m_237115_("lwranked.tournament.loading");
            statusColor = COLOR_YELLOW;
        }

        RestClient.thenOnClientThread(
            RestClient.get("/tournaments/" + tournamentId),
            this::handleTournamentResponse
        );
    }

    private void handleTournamentResponse(JsonElement element) {
        loading = false;

        // A non-object body clears loading but otherwise changes nothing, so the previous status
        // message and cached info remain.
        if (!element.isJsonObject()) return;
        JsonObject json = element.getAsJsonObject();

        if (json.has("error")) {
            statusMessage = Component.m_237113_(describeError(json));
            statusColor = COLOR_RED;
            return;
        }

        TournamentClientState.updateFromRestResponse(json);
        // Also wipes any earlier error or "started" message once a refresh succeeds.
        statusMessage = null; // clear loading message
        updateButtonStates();
    }

    /** Prefers the "message" field of an error body, falling back to "error". */
    private static String describeError(JsonObject json) {
        // A message field that is present but JSON null is skipped; for example
        // {"error":"X","message":null} yields "X", and a body with neither field yields "Unknown
        // error".
        if (json.has("message") && !json.get("message").isJsonNull()) {
            return json.get("message").getAsString();
        }
        return json.has("error") ? json.get("error").getAsString() : "Unknown error";
    }

    private void updateButtonStates() {
        TournamentClientState.TournamentInfo info = TournamentClientState.getCurrentInfo();
        // Without cached info the buttons keep whatever active state they already had.
        if (info == null) return;

        if (startButton != null) {
            // Start is active only while the tournament is in REGISTRATION and no start request is
            // pending.
            startButton.f_93623_ = "REGISTRATION".equals(info.state) && !startRequested;
        }
        // Bracket is always available; leaving only during registration.
        if (bracketButton != null) {
            bracketButton.f_93623_ = true;
        }
        if (leaveButton != null) {
            leaveButton.f_93623_ = "REGISTRATION".equals(info.state);
        }
    }

    private void startTournament() {
        // Starting needs an authenticated session, whereas leaving only checks that a connection
        // exists.
        if (!NetworkManager.isAuthenticated()) {
            statusMessage = Component.m_237115_("lwranked.error.not_authenticated");
            statusColor = COLOR_RED;
            return;
        }

        if (startRequested) return;
        startRequested = true;
        // The button is disabled at once rather than waiting for the next render pass, so a quick
        // second click cannot slip through.
        if (startButton != null) startButton.f_93623_ = false;
        statusMessage = Component.m_237115_("lwranked.tournament.starting");
        statusColor = COLOR_YELLOW;

        RestClient.thenOnClientThread(
            RestClient.post("/tournaments/" + tournamentId + "/start", new JsonObject(), true),
            this::handleStartResponse
        );
    }

    /**
     * On success startRequested stays true and the state change itself arrives through later
     * periodic refreshes.
     */
    private void handleStartResponse(JsonObject json) {
        if (json.has("error")) {
            statusMessage = Component.m_237113_(describeError(json));
            statusColor = COLOR_RED;
            startRequested = false;
            updateButtonStates();
            return;
        }

        statusMessage = Component.m_237115_("lwranked.tournament.started");
        statusColor = COLOR_GREEN;
    }

    private void leaveTournament() {
        if (!NetworkManager.isConnected()) {
            statusMessage = Component.m_237115_("lwranked.error.not_connected");
            statusColor = COLOR_RED;
            return;
        }

        JsonObject data = new JsonObject();
        data.addProperty("tournamentId", tournamentId);
        // Leaving does not wait for a reply: the message is sent, the current tournament is
        // cleared and the list screen opens immediately.
        NetworkManager.send("TOURNAMENT_LEAVE", data);

        TournamentClientState.setCurrentTournament(null);
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(new TournamentListScreen());
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);

        // Recomputed every frame so the button states follow refreshes and start or error
        // responses without any explicit callbacks.
        updateButtonStates();

        int centerX = this.f_96543_ / 2;

        graphics.m_280653_(this.f_96547_,
            Component.m_237115_("lwranked.tournament.lobby_title"),
            centerX, 20, COLOR_WHITE);

        TournamentClientState.TournamentInfo tournament = TournamentClientState.getCurrentInfo();
        // Cached info takes priority over the loading text, so a refresh in flight does not blank
        // out the displayed details.
        if (tournament != null) {
            renderTournamentInfo(graphics, centerX, tournament);
        } else if (loading) {
            graphics.m_280653_(this.f_96547_,
                Component.m_237115_("lwranked.tournament.loading"),
                centerX, this.f_96544_ / 2, COLOR_YELLOW);
        }

        if (statusMessage != null) {
            // The status line is drawn 130 px above the bottom, just above the button row at
            // height minus 100.
            graphics.m_280653_(this.f_96547_, statusMessage, centerX, this.f_96544_ - 130, statusColor);
        }

        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    private void renderTournamentInfo(GuiGraphics graphics, int centerX, TournamentClientState.TournamentInfo tournament) {
        int startY = 50;
        int lineHeight = 20;

        graphics.m_280137_(this.f_96547_, tournament.name, centerX, startY, COLOR_WHITE);

        int statusColor = getStatusColor(tournament.state);
        Component statusLabel = Component.m_237110_("lwranked.tournament.status", tournament.state);
        graphics.m_280653_(this.f_96547_, statusLabel, centerX, startY + lineHeight, statusColor);

        Component players = Component.m_237110_("lwranked.tournament.players_count",
            tournament.playerCount, tournament.maxPlayers);
        graphics.m_280653_(this.f_96547_, players, centerX, startY + lineHeight * 2, COLOR_WHITE);

        // The round line appears only once registration is over and the server reports a positive
        // round count.
        if (!"REGISTRATION".equals(tournament.state) && tournament.totalRounds > 0) {
            Component roundInfo = Component.m_237110_("lwranked.tournament.round",
                tournament.currentRound, tournament.totalRounds);
            graphics.m_280653_(this.f_96547_, roundInfo, centerX, startY + lineHeight * 3, COLOR_MUTED);
        }

        Component privacy = tournament.isPrivate
            ? Component.m_237115_("lwranked.tournament.private")
            : Component.m_237115_("lwranked.tournament.public");
        int privacyColor = tournament.isPrivate ? 0xFFFF9900 : 0xFF55AAFF;

        Component spectatePolicy = tournament.liveSpectate
            ? Component.m_237115_("lwranked.tournament.live_on")
            : Component.m_237115_("lwranked.tournament.live_off");
        int spectateColor = tournament.liveSpectate ? ACCENT_AMBER : COLOR_MUTED;

        String divider = " | ";
        int tagY = startY + lineHeight * 4;
        // The tag line is centred by measuring both labels plus the divider. Each draw call
        // returns the x at which the next piece starts. For example, widths 40, 9 and 50 give a
        // total of 99, and drawing starts at centerX minus 49.
        int totalWidth = this.f_96547_.m_92852_(privacy)
            + this.f_96547_.m_92895_(divider)
            + this.f_96547_.m_92852_(spectatePolicy);
        int x = centerX - totalWidth / 2;
        x = graphics.m_280430_(this.f_96547_, privacy, x, tagY, privacyColor);
        x = graphics.m_280488_(this.f_96547_, divider, x, tagY, TEXT_DIM);
        graphics.m_280430_(this.f_96547_, spectatePolicy, x, tagY, spectateColor);
    }

    private int getStatusColor(String state) {
        // Any state not listed here, including unknown future ones, is drawn in white.
        return switch (state) {
            case "REGISTRATION" -> COLOR_GREEN;
            case "IN_PROGRESS" -> COLOR_YELLOW;
            case "COMPLETED" -> COLOR_MUTED;
            case "CANCELLED" -> COLOR_RED;
            default -> COLOR_WHITE;
        };
    }
}
