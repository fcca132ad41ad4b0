package com.valranix.ranked.match;

import com.google.gson.JsonObject;
import com.valranix.ranked.anticheat.ModVerifier;
import com.valranix.ranked.client.hud.OpponentTracker;
import com.valranix.ranked.client.sound.RankedSounds;
import com.valranix.ranked.network.AccountState;
import com.valranix.ranked.network.NetworkManager;
import com.valranix.ranked.recording.LiveStreamer;
import com.valranix.ranked.recording.PacketRecorder;
import com.valranix.ranked.sync.DropSyncManager;
import com.valranix.ranked.sync.RankedRandomHolder;
import com.mojang.logging.LogUtils;

import java.nio.file.Path;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.GenericDirtMessageScreen;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.gui.screens.ProgressScreen;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.slf4j.Logger;

/**
 * State machine for the ranked match lifecycle.
 * Manages state transitions from queue to match end.
 */
public class MatchStateMachine {
    private static final Logger LOGGER = LogUtils.getLogger();

    public enum State {
        IDLE,           // Main menu, not in queue
        QUEUING,        // In matchmaking queue
        FOUND,          // Match found, showing accept dialog
        CREATING_WORLD, // Accepted, creating the world
        READY,          // World loaded, MATCH_READY sent, waiting for opponent
        COUNTDOWN,      // Both ready, countdown before start
        RUNNING,        // Match active
        PAUSED,         // Match paused
        GRACE,          // Opponent disconnected, grace period
        FINISHED        // Match ended
    }

    /**
     * The network handlers change these fields, but screen changes are posted through
     * minecraft.execute. State is therefore read and written from more than one thread.
     */
    private static volatile State currentState = State.IDLE;
    @Nullable
    private static volatile MatchData currentMatch = null;
    // Identifiant d'un match en cours cote serveur mais inconnu de ce client :
    // renseigne a l'AUTH_SUCCESS, efface au rejoin ou a la remise a zero
    @Nullable
    private static volatile String resumableMatchId = null;
    private static long serverMatchTimeMs = 0;
    private static int countdownSeconds = 0;

    // Duration the player keeps spectator mode after a match end so they can
    // look around the world before the result screen appears.
    private static final int POST_MATCH_SPECTATOR_SECONDS = 15;

    private MatchStateMachine() {}

    /**
     * Initialize the state machine and register network handlers.
     */
    public static void init() {
        LOGGER.info("Initializing MatchStateMachine");

        MinecraftForge.EVENT_BUS.register(new ForgeEventHandler());
        registerNetworkHandlers();
    }

    private static void registerNetworkHandlers() {
        NetworkManager.on("MATCH_FOUND", MatchStateMachine::handleMatchFound);
        NetworkManager.on("MATCH_COUNTDOWN", MatchStateMachine::handleCountdown);
        NetworkManager.on("MATCH_START", MatchStateMachine::handleMatchStart);
        NetworkManager.on("MATCH_END", MatchStateMachine::handleMatchEnd);
        // Pause/resume events are handled by PauseManager.
        NetworkManager.on("MATCH_PAUSE", PauseManager::onPause);
        NetworkManager.on("MATCH_RESUME", PauseManager::onResume);
        NetworkManager.on("DISCONNECTION_WARNING", PauseManager::onDisconnectionWarning);
        NetworkManager.on("REJOIN_SUCCESS", MatchStateMachine::handleRejoinSuccess);
        NetworkManager.on("AUTH_SUCCESS", MatchStateMachine::onAuthSuccess);
        // This supplier builds a fresh object on each call. Lucky blocks and deaths are always
        // included, while the luck pair is included only when both totals are available.
        NetworkManager.statsSupplier = () -> {
            JsonObject s = new JsonObject();
            s.addProperty("luckyBlocksOpened", DropSyncManager.luckyBlocksOpened);
            s.addProperty("deaths", MatchStats.deaths);
            // Luck totals for the match: sum of per-set means (to the permil)
            // and sample count. Negative values mean unavailable and are not sent.
            long luckPermilSum = DropSyncManager.getMatchLuckPermilSum();
            long luckSampleCount = DropSyncManager.getMatchLuckCount();
            // Either total being negative means unavailable, so both luck fields are left out
            // together rather than one alone.
            if (luckPermilSum >= 0 && luckSampleCount >= 0) {
                s.addProperty("luckPermilSum", luckPermilSum);
                s.addProperty("luckSampleCount", luckSampleCount);
            }
            return s;
        };

        LOGGER.info("Network handlers registered");
    }

    /**
     * At authentication the server may announce the ranked match still active
     * for this player.
     *
     * <p>An absent field leaves local match state untouched. An explicit null
     * means no match is active, so local state is reset. A server match id that
     * differs from the local one also resets local state; a match unknown to
     * this client is offered for resume. If the client still holds an active
     * match, REJOIN_MATCH is sent.
     */
    private static void onAuthSuccess(JsonObject payload) {
        // Verification anti-cheat, renvoyee a chaque authentification
        ModVerifier.sendVerification();
        // An absent field and an explicit JSON null mean different things. Absent leaves local
        // match state alone, while null means the server has no active match for this player, so
        // local state is cleared.
        if (payload.has("activeMatchId")) {
            String serverMatchId = payload.get("activeMatchId").isJsonNull()
                ? null : payload.get("activeMatchId").getAsString();
            if (serverMatchId == null) {
                if (currentMatch != null || currentState != State.IDLE) {
                    LOGGER.info("Aucun match actif cote serveur : etat local remis a zero (etait {})", currentState);
                    clearMatchState();
                }
                resumableMatchId = null;
                return;
            }
            // The server names a different match than the one held locally. The local one is
            // dropped first, so the check below treats the server's match as unknown and offers it
            // for resume.
            if (currentMatch != null && !serverMatchId.equals(currentMatch.getMatchId())) {
                // Le match local n'est pas celui du serveur : il est abandonne
                LOGGER.warn("Match local {} inconnu du serveur, qui annonce {} : etat remis a zero",
                    currentMatch.getMatchId(), serverMatchId);
                clearMatchState();
            }
            if (currentMatch == null) {
                resumableMatchId = serverMatchId;
                LOGGER.info("Match {} en cours cote serveur, inconnu de ce client : reprise proposee", serverMatchId);
            } else {
                resumableMatchId = null;
            }
        }
        // Reconnexion pendant un match actif : on demande au serveur de
        // rejoindre le match
        State state = currentState;
        // REJOIN_MATCH goes out only from READY, RUNNING, PAUSED or GRACE. CREATING_WORLD and
        // COUNTDOWN send nothing here, even with a match held.
        if (currentMatch != null
                && (state == State.READY || state == State.RUNNING || state == State.PAUSED || state == State.GRACE)) {
            LOGGER.info("Reconnected during active match, sending REJOIN_MATCH for {}", currentMatch.getMatchId());
            JsonObject rejoinPayload = new JsonObject();
            rejoinPayload.addProperty("matchId", currentMatch.getMatchId());
            NetworkManager.send("REJOIN_MATCH", rejoinPayload);
        }
    }

    /**
     * Identifiant d'un match en cours cote serveur mais inconnu de ce client,
     * si le serveur l'a annonce — null sinon.
     */
    @Nullable
    public static String getResumableMatchId() {
        return resumableMatchId;
    }

    /** Remet a zero tout l'etat de match. */
    private static void clearMatchState() {
        // Clears the match plus the rejoin and pending-result fields. serverMatchTimeMs,
        // countdownSeconds, the rejoin anchor and the world-load counters are left as they are.
        currentMatch = null;
        resumableMatchId = null;
        currentState = State.IDLE;
        isRejoinInProgress = false;
        rejoinStatus = "RUNNING";
        pendingMatchEnd = null;
        resultScreenDelayTicks = -1;
    }

    /**
     * Check if we're currently in a ranked match (any state after match is found and before it ends).
     */
    public static boolean isInRankedMatch() {
        // QUEUING, FOUND and FINISHED are outside this set. A match that is only offered, or
        // already ended, does not count.
        return currentState == State.CREATING_WORLD ||
               currentState == State.READY ||
               currentState == State.COUNTDOWN ||
               currentState == State.RUNNING ||
               currentState == State.PAUSED ||
               currentState == State.GRACE;
    }

    /**
     * Check if chat is allowed. True when in a ranked match OR when the result screen
     * is pending after a match end (FINISHED state with pending result data).
     */
    public static boolean isChatEnabled() {
        if (isInRankedMatch()) return true;
        // After match end, chat stays enabled until the result screen is shown
        return currentState == State.FINISHED && pendingMatchEnd != null;
    }

    /**
     * Check if we're inside a ranked match world (lwr_* folder).
     * Includes transitional states like CREATING_WORLD.
     */
    public static boolean isInManagedWorld() {
        if (isInRankedMatch()) return true;

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft != null && minecraft.m_91092_() != null) {
            try {
                // Any failure while reading the level name counts as "not a managed world" and
                // does not propagate.
                String levelName = minecraft.m_91092_().m_129910_().m_5462_();
                return levelName != null && levelName.startsWith("lwr_");
            } catch (Exception e) {
                LOGGER.debug("Error checking managed world status: {}", e.getMessage());
                return false;
            }
        }
        return false;
    }

    /**
     * Get the match seed for world generation.
     */
    public static long getMatchSeed() {
        // Gives 0 when no match is held.
        return currentMatch != null ? currentMatch.getSeed() : 0;
    }

    public static State getState() {
        return currentState;
    }

    @Nullable
    public static MatchData getCurrentMatch() {
        return currentMatch;
    }

    @Nullable
    public static String getCurrentWorldName() {
        MatchData match = currentMatch;
        return match != null ? WorldCreator.getRankedWorldName(match.getMatchId()) : null;
    }

    public static long getServerMatchTimeMs() {
        return serverMatchTimeMs;
    }

    public static int getCountdownSeconds() {
        return countdownSeconds;
    }

    /**
     * Start queuing for matchmaking.
     */
    public static void startQueuing() {
        if (currentState == State.IDLE) {
            LOGGER.info("Starting queue...");
            currentState = State.QUEUING;
        }
    }

    /**
     * Cancel queue.
     */
    public static void cancelQueue() {
        if (currentState == State.QUEUING) {
            LOGGER.info("Queue cancelled");
            currentState = State.IDLE;
        }
    }

    /**
     * Reset state machine to idle.
     */
    public static void reset() {
        LOGGER.info("Resetting state machine");
        // Clears timers, the rejoin anchor and the world-load watcher. The rejoin flags and any
        // pending result screen are not touched here.
        currentState = State.IDLE;
        currentMatch = null;
        resumableMatchId = null;
        serverMatchTimeMs = 0;
        rejoinAnchorEpochMs = 0;
        countdownSeconds = 0;
        worldReadyWaitTicks = -1;
        worldReadySettleTicks = 0;
    }

    /**
     * Abort the current ranked match and reset all state to IDLE.
     *
     * @return the world name of the aborted match (or null if no match was active)
     */
    @Nullable
    public static String abortCurrentMatch() {
        // The world name is derived from currentMatch, so it must be read before reset() clears
        // the match.
        String worldName = getCurrentWorldName();

        LOGGER.info("Aborting current match (state: {}, world: {})", currentState, worldName);

        // Recording, streaming, drop sync and the match random are stopped before reset(), while
        // the match is still known.
        PacketRecorder.stop();
        LiveStreamer.stop();
        DropSyncManager.endMatch();
        RankedRandomHolder.clear();
        PauseManager.resetState();
        OpponentTracker.reset();
        pendingMatchEnd = null;
        resultScreenDelayTicks = -1;
        reset();

        return worldName;
    }

    /**
     * Transition to a new state (for internal use).
     */
    static void transition(State newState) {
        LOGGER.debug("State transition: {} -> {}", currentState, newState);
        currentState = newState;
    }

    /**
     * Handle MATCH_FOUND from server.
     */
    public static void handleMatchFound(JsonObject payload) {
        // Un MATCH_FOUND recu alors qu'une partie est deja engagee est ignore
        if (isInRankedMatch() || currentState == State.FOUND) {
            LOGGER.warn("MATCH_FOUND ignore : une partie est deja engagee (etat {})", currentState);
            return;
        }
        // Son de match trouve
        RankedSounds.matchFound();
        try {
            String matchId = payload.get("matchId").getAsString();
            // The seed is parsed from its string form as an exact long.
            long seed = Long.parseLong(payload.get("seed").getAsString());

            // Mode de jeu, EXTENDED par defaut.
            String mode = payload.has("mode") && !payload.get("mode").isJsonNull()
                    ? payload.get("mode").getAsString() : "EXTENDED";

            // Parse opponent info
            JsonObject opponent = payload.getAsJsonObject("opponent");
            UUID opponentUuid = null;
            // L'UUID adverse peut etre absent ou null
            if (opponent.has("uuid") && !opponent.get("uuid").isJsonNull()) {
                try { opponentUuid = UUID.fromString(opponent.get("uuid").getAsString()); }
                catch (IllegalArgumentException e) {
                    LOGGER.warn("Invalid opponent UUID format");
                }
            }
            // The opponent object and its name are required. Without them the parse throws and the
            // match is abandoned through reset().
            String opponentName = opponent.get("name").getAsString();
            // A missing Elo shows as 0.
            int opponentElo = opponent.has("elo") ? opponent.get("elo").getAsInt() : 0;

            // Get countdown seconds (defaults to 120)
            countdownSeconds = payload.has("countdownSeconds")
                ? payload.get("countdownSeconds").getAsInt()
                : 120;

            // Partie classee ou non : non classee par defaut.
            boolean ranked = payload.has("ranked") && !payload.get("ranked").isJsonNull()
                    && payload.get("ranked").getAsBoolean();

            currentMatch = new MatchData(matchId, seed, mode, opponentUuid, opponentName, opponentElo, ranked);
            // The state becomes FOUND only after the whole payload has parsed. A throw earlier
            // leaves the previous state, and reset() then sets IDLE.
            currentState = State.FOUND;

            LOGGER.info("Match found: {} vs {} (elo: {}), seed: {}",
                matchId, opponentName, opponentElo, seed);

            // Rafraichit l'etat du compte
            AccountState.refreshNow();

            // Show match found screen on main thread
            Minecraft minecraft = Minecraft.m_91087_();
            minecraft.execute(() -> minecraft.m_91152_(new MatchFoundScreen(currentMatch, countdownSeconds)));

        } catch (Exception e) {
            LOGGER.error("Error parsing MATCH_FOUND payload", e);
            // Any parse failure returns to IDLE, which also drops the resume hint.
            reset();
        }
    }

    /**
     * Handle MATCH_COUNTDOWN from server.
     * Used both while the match is being accepted and after MATCH_READY.
     */
    public static void handleCountdown(JsonObject payload) {
        try {
            // With no secondsRemaining, the last known value is kept, for example the 120 default
            // from MATCH_FOUND.
            int seconds = payload.has("secondsRemaining")
                ? payload.get("secondsRemaining").getAsInt()
                : countdownSeconds;

            countdownSeconds = seconds;
            Minecraft minecraft = Minecraft.m_91087_();

            // During acceptance only an open accept dialog is updated. The tick sound plays even
            // when that dialog is closed.
            if (currentState == State.FOUND) {
                // First countdown: MATCH_FOUND countdown (both accepting)
                if (minecraft.f_91080_ instanceof MatchFoundScreen matchFoundScreen) {
                    minecraft.execute(() -> matchFoundScreen.updateCountdown(seconds));
                }
                // Son du compte a rebours
                RankedSounds.countdownTick(seconds);
            } else if (currentState == State.READY) {
                // Second countdown: both players loaded, switch to the countdown screen
                LOGGER.info("Both players ready, starting {}s countdown", seconds);
                // The state changes at once, but the screen swap runs later on the main thread.
                // The screen guard also reopens the countdown from countdownSeconds if it goes
                // missing.
                currentState = State.COUNTDOWN;
                minecraft.execute(() -> {
                    if (minecraft.f_91080_ instanceof WaitingForOpponentScreen) {
                        minecraft.m_91152_(null);
                    }
                    minecraft.m_91152_(new MatchCountdownScreen(seconds));
                });
            } else if (currentState == State.COUNTDOWN && minecraft.f_91080_ instanceof MatchCountdownScreen cs) {
                // Countdown already shown: just update its number.
                minecraft.execute(() -> cs.updateCountdown(seconds));
            }

        } catch (Exception e) {
            LOGGER.error("Error parsing MATCH_COUNTDOWN payload", e);
        }
    }

    /**
     * Handle MATCH_START from server.
     */
    public static void handleMatchStart(JsonObject payload) {
        // MATCH_START is accepted from READY as well as COUNTDOWN.
        if (currentState != State.READY && currentState != State.COUNTDOWN) {
            LOGGER.warn("Received MATCH_START in unexpected state: {}", currentState);
            return;
        }

        // Son de debut de match
        RankedSounds.matchStart();

        try {
            // Use the server start timestamp when given, otherwise the local clock.
            boolean hasServerStart = payload.has("startTimestamp") && !payload.get("startTimestamp").isJsonNull();
            // serverStartEpochMs stays 0 without a server timestamp. That 0 is the anchor handed
            // to the recorder, while serverMatchTimeMs falls back to the local clock.
            long serverStartEpochMs = hasServerStart ? payload.get("startTimestamp").getAsLong() : 0L;
            serverMatchTimeMs = hasServerStart ? serverStartEpochMs : System.currentTimeMillis();
            currentState = State.RUNNING;

            LOGGER.info("Match started at server time: {}", serverMatchTimeMs);

            // Close the countdown screen, or the waiting screen when started from READY (main thread)
            Minecraft minecraft = Minecraft.m_91087_();
            minecraft.execute(() -> {
                if (minecraft.f_91080_ instanceof MatchCountdownScreen
                        || minecraft.f_91080_ instanceof WaitingForOpponentScreen) {
                    minecraft.m_91152_(null);
                }
            });

            // Init client-side tracking
            VictoryDetector.reset();
            MatchStats.reset();
            RankedRandomHolder.init();

            // Start drop sync with the integrated server's world folder
            Path worldFolder = null;
            if (minecraft.m_91092_() != null) {
                worldFolder = minecraft.m_91092_().m_129843_(LevelResource.f_78182_);
            }
            // The seed comes from currentMatch and is 0 if the match was cleared meanwhile.
            // worldFolder is null without an integrated server.
            DropSyncManager.startMatch(getMatchSeed(), worldFolder);
            startRecordingIfRanked(serverStartEpochMs);

            // Show match start message
            if (minecraft.f_91074_ != null) {
                minecraft.f_91074_.m_5661_(Component.m_237113_("[LWRanked] Match started! Good luck!"), false);
            }

        } catch (Exception e) {
            LOGGER.error("Error parsing MATCH_START payload", e);
        }
    }

    /**
     * Demarre l'enregistrement du match si et seulement si la partie est
     * classee. Une partie non classee ne produit aucun enregistrement.
     */
    private static void startRecordingIfRanked(long anchorEpochMs) {
        MatchData match = currentMatch;
        // With no match held, nothing is recorded.
        if (match == null) return;
        if (!match.isRanked()) {
            LOGGER.info("Partie non classee : aucun enregistrement (match {})", match.getMatchId());
            return;
        }
        PacketRecorder.start(match.getMatchId(), anchorEpochMs);
    }

    // Pending match end data (shown after spectator delay)
    private static volatile MatchEndData pendingMatchEnd = null;

    /**
     * Snapshot taken at MATCH_END so the result screen still has its data after tracking state is
     * reset.
     */
    private record MatchEndData(String result, int eloChange, long matchDurationMs,
            int luckyBlocks, int deaths, String opponentName, UUID opponentUuid, String worldName) {}

    /**
     * Handle MATCH_END from server.
     * Shows the result screen after 15 seconds of spectator mode.
     */
    public static void handleMatchEnd(JsonObject payload) {
        // FINISHED is not a ranked-match state, so a repeated MATCH_END after the first is
        // ignored.
        if (!isInRankedMatch()) {
            LOGGER.warn("Received MATCH_END but not in a ranked match");
            return;
        }

        // FINISHED is set before the teardown below, so the logout handler no longer sends
        // MATCH_LEAVE for this match.
        currentState = State.FINISHED;
        LOGGER.info("Match ended");

        // Stop recording and live streaming
        PacketRecorder.stop();
        LiveStreamer.stop();

        // Stop drop sync and the match random
        DropSyncManager.endMatch();
        RankedRandomHolder.clear();

        // Reset pause/sync state
        PauseManager.resetState();
        OpponentTracker.reset();

        // Rafraichit l'etat du compte apres la fin du match
        AccountState.refreshNow();

        // Extract payload data
        String result = payload.has("result") ? payload.get("result").getAsString() : "unknown";
        // endsWith also matches FORFEIT_WIN and FORFEIT_LOSS, so forfeits get the same sounds.
        if (result.endsWith("WIN")) {
            RankedSounds.victory();
        } else if (result.endsWith("LOSS")) {
            RankedSounds.defeat();
        }
        // If eloChange is missing, the match is reported as a change of 0.
        int eloChange = payload.has("eloChange") ? payload.get("eloChange").getAsInt() : 0;
        long matchDurationMs = System.currentTimeMillis() - serverMatchTimeMs;
        int luckyBlocks = DropSyncManager.luckyBlocksOpened;
        int deaths = MatchStats.deaths;
        String opponentName = currentMatch != null ? currentMatch.getOpponentName() : null;
        UUID opponentUuid = currentMatch != null ? currentMatch.getOpponentUuid() : null;
        String worldName = getCurrentWorldName();

        // Store match end data for delayed screen
        pendingMatchEnd = new MatchEndData(result, eloChange, matchDurationMs, luckyBlocks, deaths,
                opponentName, opponentUuid, worldName);

        // Show chat message immediately + close pause screen
        Minecraft minecraft = Minecraft.m_91087_();
        // The spectator switch, the chat lines and the result-screen timer all run in this
        // main-thread task. The 300-tick delay is 15 s at 20 ticks per second and starts when the
        // task runs. It matches POST_MATCH_SPECTATOR_SECONDS but is not computed from it.
        minecraft.execute(() -> {
            if (minecraft.f_91080_ instanceof MatchPausedScreen) {
                minecraft.m_91152_(null);
            }

            // Passage spectateur : le joueur garde 15 s pour explorer le monde
            // avant l'ecran de resultat
            setPostMatchSpectator(minecraft);

            // Show result message
            if (minecraft.f_91074_ != null) {
                // For example, +12 gives " (+12 elo)", -8 gives " (-8 elo)" and 0 gives " (+0
                // elo)".
                String eloStr = eloChange >= 0 ? " (+" + eloChange + " elo)" : " (" + eloChange + " elo)";
                String message = switch (result) {
                    case "WIN" -> "[LWRanked] Victoire !" + eloStr;
                    case "LOSS" -> "[LWRanked] D\u00e9faite." + eloStr;
                    case "FORFEIT_WIN" -> "[LWRanked] Victoire par forfait !" + eloStr;
                    case "FORFEIT_LOSS" -> "[LWRanked] D\u00e9faite par forfait." + eloStr;
                    // An unknown result shows no Elo text at all.
                    default -> "[LWRanked] Match termin\u00e9.";
                };
                minecraft.f_91074_.m_5661_(Component.m_237113_(message), false);
                minecraft.f_91074_.m_5661_(Component.m_237113_("[LWRanked] Mode spectateur - 15s pour explorer"), false);
            }

            // Schedule result screen after 15s spectator delay (300 ticks)
            scheduleResultScreen(300);
        });
    }

    /**
     * Passe le joueur local en spectateur sur le serveur integre apres la fin
     * du match. Le changement est execute sur le thread serveur. Sans serveur
     * integre, rien n'est fait.
     */
    private static void setPostMatchSpectator(Minecraft minecraft) {
        MinecraftServer server = minecraft.m_91092_();
        // Without an integrated server, or with no local player, the player is not moved to
        // spectator. The result screen is still scheduled.
        if (server == null || minecraft.f_91074_ == null) {
            LOGGER.warn("Mode spectateur de fin de match impossible : pas de serveur integre");
            return;
        }
        // The UUID is read on the client thread, then the player is looked up again on the server
        // thread. A player who has left by then is skipped.
        UUID uuid = minecraft.f_91074_.m_20148_();
        server.execute(() -> {
            ServerPlayer player = server.m_6846_().m_11259_(uuid);
            if (player != null) {
                player.m_143403_(GameType.SPECTATOR);
                LOGGER.info("Fin de match : joueur passe en spectateur pour {} s", POST_MATCH_SPECTATOR_SECONDS);
            }
        });
    }

    // Cooldown counter for the delayed result screen
    private static int resultScreenDelayTicks = -1;

    /**
     * Schedule the result screen to appear after the given number of ticks.
     */
    private static void scheduleResultScreen(int delayTicks) {
        resultScreenDelayTicks = delayTicks;
    }

    /**
     * Called from ClientTick to count down and show the result screen.
     */
    public static void tickResultScreenDelay() {
        // -1 means idle. The counter is decremented only while positive, so 300 fires on the 300th
        // tick and then stays at 0 until rescheduled.
        if (resultScreenDelayTicks > 0) {
            resultScreenDelayTicks--;
            // If the pending data was cleared, for example by logging out, the counter reaches 0
            // and nothing is shown.
            if (resultScreenDelayTicks == 0 && pendingMatchEnd != null) {
                showResultScreen();
            }
        }
    }

    private static void showResultScreen() {
        if (pendingMatchEnd == null) return;

        // The data is taken and cleared before the screen is posted, so one match end opens at
        // most one result screen.
        MatchEndData data = pendingMatchEnd;
        pendingMatchEnd = null;
        resultScreenDelayTicks = -1;

        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.execute(() -> {
            minecraft.m_91152_(new MatchResultScreen(
                data.result(), data.eloChange(), data.matchDurationMs(),
                data.luckyBlocks(), data.deaths(), data.opponentName(),
                data.opponentUuid(), data.worldName()
            ));
        });
    }

    /**
     * Handle REJOIN_SUCCESS from server.
     * The server provides the seed, opponent info, match time, and current status (RUNNING/PAUSED).
     * This allows us to skip the MATCH_FOUND/accept flow and enter the existing match directly.
     * Note: There is no countdown for rejoin - the match is already running.
     */
    private static void handleRejoinSuccess(JsonObject payload) {
        LOGGER.info("Received REJOIN_SUCCESS, preparing to rejoin match");

        try {
            String matchId = payload.get("matchId").getAsString();
            long seed = Long.parseLong(payload.get("seed").getAsString());
            // Mode du match rejoint — EXTENDED si absent.
            String mode = payload.has("mode") && !payload.get("mode").isJsonNull() ? payload.get("mode").getAsString() : "EXTENDED";
            String opponentName = payload.get("opponentName").getAsString();
            // An empty, null or invalid opponent UUID leaves opponentUuid null rather than failing
            // the rejoin.
            String opponentUuidStr = payload.has("opponentUuid") && !payload.get("opponentUuid").isJsonNull() ? payload.get("opponentUuid").getAsString() : "";
            long matchTimeMs = payload.has("matchTimeMs") && !payload.get("matchTimeMs").isJsonNull() ? payload.get("matchTimeMs").getAsLong() : 0L;
            String status = payload.has("status") && !payload.get("status").isJsonNull() ? payload.get("status").getAsString() : "RUNNING";

            UUID opponentUuid = null;
            if (!opponentUuidStr.isEmpty()) {
                try {
                    opponentUuid = UUID.fromString(opponentUuidStr);
                } catch (IllegalArgumentException e) {
                    LOGGER.warn("Invalid opponent UUID format in REJOIN_SUCCESS");
                }
            }

            // Parse ranked flag
            boolean rejoinRanked = payload.has("ranked") && !payload.get("ranked").isJsonNull()
                    && payload.get("ranked").getAsBoolean();
            // REJOIN_SUCCESS carries no opponent Elo, so 0 is stored.
            currentMatch = new MatchData(matchId, seed, mode, opponentUuid, opponentName, 0, rejoinRanked);

            // The match is known client-side again
            resumableMatchId = null;

            // Ancrage du timer : le temps de match ecoule est ramene a
            // l'horloge de ce client a l'instant du rejoin.
            rejoinAnchorEpochMs = matchTimeMs > 0
                ? System.currentTimeMillis() - matchTimeMs
                : 0;
            // Store the match's start time (the anchor), as MATCH_START does, or the local clock
            // without one
            serverMatchTimeMs = rejoinAnchorEpochMs > 0 ? rejoinAnchorEpochMs : System.currentTimeMillis();

            // The anchor set just above maps elapsed match time onto this client's clock. For
            // example, matchTimeMs 90000 received at 1,000,000 gives 910,000, and a matchTimeMs of
            // 0 leaves no anchor.

            // Le HUD prend son timer de l'OpponentTracker, comme a MATCH_RESUME / MATCH_PAUSE
            OpponentTracker.onResume(matchTimeMs);
            if ("PAUSED".equals(status)) {
                OpponentTracker.onPause();
            }
            Minecraft minecraft = Minecraft.m_91087_();

            // Check if we're already in a world for this match (local rejoin)
            if (minecraft.f_91073_ != null && minecraft.m_91092_() != null) {
                LOGGER.info("Already in a world, transitioning to {}", status);

                if ("PAUSED".equals(status)) {
                    currentState = State.PAUSED;
                } else {
                    currentState = State.RUNNING;
                    RankedRandomHolder.init();
                    // Reinitialize sync tracking
                    Path worldFolder = minecraft.m_91092_().m_129843_(LevelResource.f_78182_);
                    DropSyncManager.startMatch(seed, worldFolder);
                    startRecordingIfRanked(rejoinAnchorEpochMs);
                }
            } else {
                // Need to create the world for this match
                LOGGER.info("Creating world for rejoin with seed {}", seed);
                // The rejoin flag and status are read by onWorldLoaded once the new world settles.
                // Setting CREATING_WORLD also lets the LoggingIn handler arm the load watcher.
                currentState = State.CREATING_WORLD;
                isRejoinInProgress = true;
                rejoinStatus = status;

                minecraft.execute(() -> {
                    WorldCreator.createRankedWorld(seed, matchId);
                });
            }

            // Show rejoin notification
            minecraft.execute(() -> {
                if (minecraft.f_91074_ != null) {
                    minecraft.f_91074_.m_5661_(Component.m_237113_("[LWRanked] Reconnecting to match..."), false);
                }
            });

        } catch (Exception e) {
            LOGGER.error("Error handling REJOIN_SUCCESS", e);
        }
    }

    // Rejoin tracking
    private static volatile boolean isRejoinInProgress = false;
    /**
     * Any status other than "PAUSED" resumes as RUNNING.
     */
    private static volatile String rejoinStatus = "RUNNING";

    // Ancrage d'horloge du rejoin : ms epoch du debut de manche sur l'horloge
    // de ce client, renseigne a chaque REJOIN_SUCCESS. 0 = pas d'ancrage.
    private static volatile long rejoinAnchorEpochMs = 0;

    // Number of consecutive ticks the world must look loaded (player and level
    // present, no vanilla loading screen) before MATCH_READY is sent.
    private static final int WORLD_READY_SETTLE_TICKS = 10;

    // Ceiling (ticks, ~30 s): if the world still has not loaded after this time,
    // we send MATCH_READY anyway when a world is present.
    private static final int WORLD_READY_TIMEOUT_TICKS = 20 * 30;

    /**
     * Accept the match and create the world.
     */
    public static void acceptMatch() {
        // A match can be accepted only once, and only while it is offered.
        if (currentState != State.FOUND || currentMatch == null) {
            LOGGER.warn("Cannot accept match in state: {}", currentState);
            return;
        }

        LOGGER.info("Player accepted match, creating world...");
        currentState = State.CREATING_WORLD;

        // Create ranked world (must be on main thread)
        Minecraft minecraft = Minecraft.m_91087_();
        // currentMatch is read when this task runs on the main thread, not when acceptMatch is
        // called.
        minecraft.execute(() -> {
            // Close the match found screen
            minecraft.m_91152_(null);
            // Create the world
            WorldCreator.createRankedWorld(currentMatch.getSeed(), currentMatch.getMatchId());
        });
    }

    // Compteur de ticks d'attente de chargement du monde (-1 = inactif)
    private static int worldReadyWaitTicks = -1;

    // Nombre de ticks consecutifs ou le monde a paru charge. Remis a zero des
    // qu'un ecran de chargement vanilla reapparait.
    private static int worldReadySettleTicks = 0;

    /**
     * Tick du monde : detecte le moment ou le niveau du joueur est pret et
     * envoie alors MATCH_READY. Ne fait rien hors chargement.
     */
    private static void tickWorldReadyWait() {
        // -1 means the watcher is idle. Only the LoggingIn handler arms it, and only in
        // CREATING_WORLD.
        if (worldReadyWaitTicks < 0) return;

        // Any state change during loading, such as an abort or a reset, stops the watcher without
        // sending MATCH_READY.
        if (currentState != State.CREATING_WORLD) {
            // Chargement interrompu
            worldReadyWaitTicks = -1;
            worldReadySettleTicks = 0;
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        worldReadyWaitTicks++;

        // Signal 1 : joueur, niveau et serveur integre presents.
        boolean anchored = minecraft.f_91074_ != null
                && minecraft.f_91073_ != null
                && minecraft.m_91092_() != null;
        // Signal 2 : aucun ecran de chargement vanilla n'est affiche.
        boolean loadingScreenUp = isVanillaLoadingScreen(minecraft.f_91080_);

        // The settle counter must reach 10 in a row. Any tick that is not ready resets it below.
        if (anchored && !loadingScreenUp) {
            worldReadySettleTicks++;
            if (worldReadySettleTicks >= WORLD_READY_SETTLE_TICKS) {
                LOGGER.info("Monde charge et stabilise apres {} ticks", worldReadyWaitTicks);
                worldReadyWaitTicks = -1;
                worldReadySettleTicks = 0;
                onWorldLoaded();
            }
            return;
        }
        // Pas encore complet : on repart d'un compteur vide.
        worldReadySettleTicks = 0;
        // After 600 ticks (20 × 30), MATCH_READY is forced only if player, level and server exist.
        // Otherwise the watcher stops and the state stays CREATING_WORLD.
        if (worldReadyWaitTicks >= WORLD_READY_TIMEOUT_TICKS) {
            LOGGER.warn("Chargement du monde toujours incomplet apres {} ticks, MATCH_READY envoye malgre tout",
                    worldReadyWaitTicks);
            worldReadyWaitTicks = -1;
            if (anchored) {
                onWorldLoaded();
            }
        }
    }

    /**
     * Tick : retablit l'ecran d'attente (READY) ou de compte a rebours
     * (COUNTDOWN) quand aucun ecran n'est ouvert ou qu'un ecran de chargement
     * vanilla le recouvre. En COUNTDOWN, l'ecran d'attente est aussi remplace.
     */
    private static void tickMatchScreenGuard() {
        State state = currentState;
        // Only READY and COUNTDOWN keep a match screen in front of the world.
        if (state != State.READY && state != State.COUNTDOWN) return;

        Minecraft minecraft = Minecraft.m_91087_();
        // Nothing is reopened until the world and player both exist.
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) return;

        Screen current = minecraft.f_91080_;
        // Other screens, such as menus or the match screens themselves, are left in place.
        boolean recovered = current == null || isVanillaLoadingScreen(current);

        if (state == State.READY) {
            if (recovered) {
                LOGGER.debug("Ecran d'attente retabli");
                minecraft.m_91152_(new WaitingForOpponentScreen());
            }
            return;
        }

        // COUNTDOWN : ecran rouvert avec le dernier nombre de secondes connu.
        if (recovered || current instanceof WaitingForOpponentScreen) {
            LOGGER.debug("Ecran de compte a rebours retabli ({}s)", countdownSeconds);
            minecraft.m_91152_(new MatchCountdownScreen(countdownSeconds));
        }
    }

    /**
     * Vrai pour les ecrans de chargement vanilla qui recouvrent le monde
     * pendant une transition.
     */
    private static boolean isVanillaLoadingScreen(@Nullable Screen screen) {
        // A null screen is not a loading screen.
        return screen instanceof ReceivingLevelScreen
                || screen instanceof LevelLoadingScreen
                || screen instanceof GenericDirtMessageScreen
                || screen instanceof ProgressScreen;
    }

    /**
     * Called when the world has finished loading.
     * Sends MATCH_READY to the server, or resumes the match after a rejoin.
     */
    static void onWorldLoaded() {
        // Only the first call while in CREATING_WORLD acts. The state change below makes later
        // calls return here.
        if (currentState != State.CREATING_WORLD || currentMatch == null) {
            return;
        }

        // A rejoin skips MATCH_READY and the waiting screen and goes straight back to the server's
        // state.
        if (isRejoinInProgress) {
            // Reconnexion a un match en cours : etat PAUSED ou RUNNING selon le
            // serveur, puis reprise du hasard, du suivi des drops et de
            // l'enregistrement.
            LOGGER.info("World loaded for rejoin, transitioning to {}", rejoinStatus);
            isRejoinInProgress = false;

            if ("PAUSED".equals(rejoinStatus)) {
                currentState = State.PAUSED;
            } else {
                currentState = State.RUNNING;
            }
            // Unlike the local rejoin path, the random, drop sync and recording restart here for
            // PAUSED as well.
            RankedRandomHolder.init();
            Minecraft minecraft = Minecraft.m_91087_();
            Path worldFolder = null;
            if (minecraft.m_91092_() != null) {
                worldFolder = minecraft.m_91092_().m_129843_(LevelResource.f_78182_);
            }
            DropSyncManager.startMatch(currentMatch.getSeed(), worldFolder);
            startRecordingIfRanked(rejoinAnchorEpochMs);
            if (minecraft.f_91074_ != null) {
                minecraft.f_91074_.m_5661_(Component.m_237113_("[LWRanked] Reconnected to match!"), false);
            }
        } else {
            // Normal flow — stays in READY, waiting for the opponent
            LOGGER.info("World loaded, sending MATCH_READY");
            // READY is set before MATCH_READY is sent, so a reply countdown finds READY and
            // switches screens.
            currentState = State.READY;

            // Send MATCH_READY
            sendMatchReady();

            // Show waiting screen
            Minecraft minecraft = Minecraft.m_91087_();
            minecraft.execute(() -> minecraft.m_91152_(new WaitingForOpponentScreen()));
        }
    }

    /**
     * Send MATCH_READY to server.
     */
    private static void sendMatchReady() {
        if (currentMatch == null) return;

        JsonObject payload = new JsonObject();
        payload.addProperty("matchId", currentMatch.getMatchId());

        NetworkManager.send("MATCH_READY", payload);
        LOGGER.info("MATCH_READY sent for match: {}", currentMatch.getMatchId());
    }

    /**
     * Forge event subscriber.
     */
    private static class ForgeEventHandler {
        @SubscribeEvent
        public void onPlayerLoggedIn(ClientPlayerNetworkEvent.LoggingIn event) {
            LOGGER.debug("Player logged in, checking state...");
            // A login during any other state does not arm the load watcher.
            if (currentState == State.CREATING_WORLD) {
                // World starts loading: arm the load watcher
                // (tickWorldReadyWait).
                worldReadyWaitTicks = 0;
                worldReadySettleTicks = 0;
            }
        }

        @SubscribeEvent
        public void onPlayerLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
            LOGGER.debug("Player logged out, state: {}", currentState);
            // No MATCH_LEAVE is sent while the world is still being created.
            if (isInRankedMatch() && currentState != State.CREATING_WORLD && currentMatch != null
                && currentState != State.FINISHED) {
                // The player quit the world during a match: tell the server
                LOGGER.info("Player quit world during active match, sending MATCH_LEAVE to server");
                JsonObject leavePayload = new JsonObject();
                leavePayload.addProperty("matchId", currentMatch.getMatchId());
                NetworkManager.send("MATCH_LEAVE", leavePayload);
            }
            // Cancel pending result screen when leaving the world
            if (pendingMatchEnd != null) {
                pendingMatchEnd = null;
                resultScreenDelayTicks = -1;
            }
            // The state machine is not reset here: the match may still be in
            // progress on the server
        }

        /**
         * Client tick: result screen delay, world load watcher and match screen guard.
         */
        @SubscribeEvent
        public void onClientTick(TickEvent.ClientTickEvent event) {
            // Runs once per tick, in the END phase only. The three steps are independent, each
            // keyed on its own state.
            if (event.phase == TickEvent.Phase.END) {
                tickResultScreenDelay();
                tickWorldReadyWait();
                tickMatchScreenGuard();
            }
        }
    }

    /**
     * Mod event subscriber for client setup.
     */
    @Mod.EventBusSubscriber(modid = "lwranked", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static class ModEventSubscriber {
        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            // enqueueWork defers init to the main thread after parallel mod setup.
            event.enqueueWork(MatchStateMachine::init);
        }
    }
}
