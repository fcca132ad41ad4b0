package com.valranix.ranked.match;

import com.google.gson.JsonObject;
import com.valranix.ranked.client.hud.OpponentTracker;
import com.valranix.ranked.client.sound.RankedSounds;
import com.mojang.logging.LogUtils;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;

/**
 * Gère la pause/reprise de match lors de la déconnexion de l'adversaire.
 * <p>
 * Reçoit les paquets MATCH_PAUSE, MATCH_RESUME et DISCONNECTION_WARNING
 * du serveur et met à jour l'état local en conséquence.
 */
public final class PauseManager {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Indique si le match est actuellement en pause. */
    private static volatile boolean paused = false;

    /** Timestamp local (System.currentTimeMillis) de la fin de la pause. */
    private static volatile long pauseEndLocalMs = 0L;

    /** Nombre de déconnexions de l'adversaire depuis le début du match. */
    private static volatile int opponentDisconnectCount = 0;

    /** Raison de la pause actuelle (ex: "OPPONENT_DISCONNECTED"). */
    private static volatile String pauseReason = null;

    private PauseManager() {}

    // -------------------------------------------------------------------------
    // Getters
    // -------------------------------------------------------------------------

    /**
     * Retourne true si le match est actuellement en pause.
     */
    public static boolean isPaused() {
        return paused;
    }

    /**
     * Retourne le timestamp local (System.currentTimeMillis) de la fin de la pause.
     */
    public static long getPauseEndLocalMs() {
        return pauseEndLocalMs;
    }

    /**
     * Retourne la raison de la pause actuelle, ou null si non en pause.
     */
    public static String getPauseReason() {
        return pauseReason;
    }

    /**
     * Retourne le nombre de déconnexions de l'adversaire depuis le début du match.
     */
    public static int getOpponentDisconnectCount() {
        return opponentDisconnectCount;
    }

    /**
     * Réinitialise tout l'état de pause.
     */
    public static void resetState() {
        paused = false;
        pauseEndLocalMs = 0L;
        opponentDisconnectCount = 0;
        pauseReason = null;
        LOGGER.debug("PauseManager state reset");
    }

    // -------------------------------------------------------------------------
    // Packet handlers
    // -------------------------------------------------------------------------

    /**
     * Appelé lors de la réception d'un paquet MATCH_PAUSE.
     *
     * @param payload JSON avec les clés :
     *                - reason (String) : raison de la pause
     *                - durationMs (long) : durée de la pause en millisecondes
     *                - disconnectCount (int, optionnel) : nombre de déconnexions de l'adversaire
     */
    public static void onPause(JsonObject payload) {
        try {
            // Every key is parsed before any state changes. A value of the wrong type throws here
            // and leaves the previous state untouched. Missing keys default to a 300 000 ms
            // (five-minute) pause and a count of 1.
            String reason = payload.has("reason") ? payload.get("reason").getAsString() : "OPPONENT_DISCONNECTED";
            long durationMs = payload.has("durationMs") ? payload.get("durationMs").getAsLong() : 300_000L;
            int disconnectCount = payload.has("disconnectCount") ? payload.get("disconnectCount").getAsInt() : 1;

            paused = true;
            // The deadline uses the local clock, measured from when the packet is handled. Server
            // clock offsets do not matter, but network delay shortens the visible pause.
            pauseEndLocalMs = System.currentTimeMillis() + durationMs;
            opponentDisconnectCount = disconnectCount;
            pauseReason = reason;

            LOGGER.info("Match paused: reason={}, duration={}ms, disconnectCount={}",
                reason, durationMs, disconnectCount);

            // Son d'avertissement — adversaire déconnecté
            RankedSounds.opponentGone();

            // Transition du state machine vers PAUSED
            MatchStateMachine.transition(MatchStateMachine.State.PAUSED);

            // Notifier l'OpponentTracker (HUD déconnexion)
            try {
                OpponentTracker.onPause();
            } catch (Exception e) {
                LOGGER.debug("OpponentTracker.onPause() not available: {}", e.getMessage());
            }

            // Afficher l'écran de pause via le client Minecraft
            Minecraft client = Minecraft.m_91087_();
            // Screen changes are queued onto the client thread rather than made from the handler's
            // thread.
            client.execute(() -> {
                client.m_91152_(new MatchPausedScreen(reason));
            });

        } catch (Exception e) {
            LOGGER.error("Error handling MATCH_PAUSE", e);
        }
    }

    /**
     * Appelé lors de la réception d'un paquet MATCH_RESUME.
     *
     * @param payload JSON avec les clés :
     *                - matchTimeMs (long) : temps de match transmis à l'OpponentTracker
     */
    public static void onResume(JsonObject payload) {
        try {
            // A missing matchTimeMs is passed on as 0.
            long matchTimeMs = payload.has("matchTimeMs") ? payload.get("matchTimeMs").getAsLong() : 0L;

            // pauseEndLocalMs and the disconnect count are kept on resume. Only resetState clears
            // them.
            paused = false;
            pauseReason = null;

            LOGGER.info("Match resumed: matchTimeMs={}", matchTimeMs);

            // Son de retour de l'adversaire
            RankedSounds.opponentBack();

            // Transition du state machine vers RUNNING
            MatchStateMachine.transition(MatchStateMachine.State.RUNNING);

            // Notifier l'OpponentTracker
            try {
                OpponentTracker.onResume(matchTimeMs);
            } catch (Exception e) {
                LOGGER.debug("OpponentTracker.onResume() not available: {}", e.getMessage());
            }

            // Fermer l'écran de pause et retourner au jeu
            Minecraft client = Minecraft.m_91087_();
            client.execute(() -> {
                // The screen is closed only if it is still the pause screen, so a screen the
                // player opened meanwhile stays open. Passing null returns to the game.
                if (client.f_91080_ instanceof MatchPausedScreen) {
                    client.m_91152_(null);
                }
            });

        } catch (Exception e) {
            LOGGER.error("Error handling MATCH_RESUME", e);
        }
    }

    /**
     * Appelé lors de la réception d'un paquet DISCONNECTION_WARNING.
     *
     * @param payload JSON avec les clés :
     *                - disconnectCount (int) : nombre total de déconnexions
     *                - gracePeriodMs (long) : durée du grace period en millisecondes
     */
    public static void onDisconnectionWarning(JsonObject payload) {
        try {
            int disconnectCount = payload.has("disconnectCount") ? payload.get("disconnectCount").getAsInt() : 1;
            // Missing keys default to a count of 1 and a 30 000 ms grace period. The warning
            // changes neither paused nor the pause deadline.
            long gracePeriodMs = payload.has("gracePeriodMs") ? payload.get("gracePeriodMs").getAsLong() : 30_000L;

            opponentDisconnectCount = disconnectCount;

            LOGGER.info("Disconnection warning: disconnectCount={}, gracePeriodMs={}",
                disconnectCount, gracePeriodMs);

            // Transition du state machine vers GRACE
            MatchStateMachine.transition(MatchStateMachine.State.GRACE);

            // Afficher un message d'avertissement dans le chat HUD
            Minecraft client = Minecraft.m_91087_();
            client.execute(() -> {
                // With no local player the chat message is dropped, but the count and the state
                // transition still apply.
                if (client.f_91074_ != null) {
                    // Truncating division turns 29 999 ms into "29s".
                    int gracePeriodSeconds = (int) (gracePeriodMs / 1000);
                    Component message = Component.m_237113_(
                        String.format("[LWRanked] Adversaire deconnecte (%d/3) - Grace period: %ds",
                            disconnectCount, gracePeriodSeconds)
                    ).m_130940_(ChatFormatting.GOLD);

                    client.f_91074_.m_5661_(message, false);
                }
            });

        } catch (Exception e) {
            LOGGER.error("Error handling DISCONNECTION_WARNING", e);
        }
    }
}
