/*
 * Registers the mod's client config when this class is first initialised and, on client setup,
 * logs the configured server URLs, maps each server message type to a handler through
 * NetworkManager.on, and then runs VersionGate.check. Most handlers only read fields from the JSON
 * payload, using defaults when fields are absent, and queue their screen, toast and chat work
 * through minecraft.execute rather than doing it on the calling thread. The ERROR handler is a
 * chain of code checks. Most branches return once they match, so the order of the checks decides
 * which handler sees an error.
 */
package com.valranix.ranked.network;

import com.valranix.ranked.client.hud.LiveMatchState;
import com.valranix.ranked.client.screen.AccountLinkRequiredScreen;
import com.valranix.ranked.client.screen.RankedTitleScreen;
import com.valranix.ranked.client.screen.TournamentClientState;
import com.valranix.ranked.client.screen.TournamentListScreen;
import com.valranix.ranked.friend.CoopManager;
import com.valranix.ranked.friend.FriendManager;
import com.valranix.ranked.match.MatchStateMachine;
import com.valranix.ranked.match.WorldCreator;
import com.valranix.ranked.recording.LiveStreamer;
import com.valranix.ranked.recording.PacketRecorder;
import com.valranix.ranked.replay.packet.LiveSpectateSession;
import com.valranix.ranked.update.VersionGate;
import com.mojang.logging.LogUtils;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.slf4j.Logger;

/**
 * Initialisation du reseau client.
 */
@Mod.EventBusSubscriber(modid = "lwranked", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NetworkInit {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Upper bound on the cancellation reason shown to the player. A 130-character reason keeps its
     * first 100 characters plus "...", so 103 characters in all.
     */
    private static final int MAX_REASON_LENGTH = 100;

    static {
        // Runs once, when the class is initialised, which happens before any of its static
        // methods, including onClientSetup, can run.
        registerConfig();
    }

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private NetworkInit() {
        // Utility class
    }

    private static void registerConfig() {
        // Failures are logged with their message only and not rethrown, so class initialisation
        // and the rest of setup still go on without a registered config.
        try {
            // Registers LWRConfig.SPEC as a CLIENT-type config stored in the file
            // "lwranked-client.toml".
            ModLoadingContext.get().registerConfig(
                    ModConfig.Type.CLIENT,
                    LWRConfig.SPEC,
                    "lwranked-client.toml"
            );
            LOGGER.info("LWRanked client config registered");
        } catch (Exception e) {
            LOGGER.error("Failed to register LWRanked client config: {}", e.getMessage());
        }
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // The URLs are read through LWRConfig at setup time, so the log shows the values the
        // config holds at that moment.
        LOGGER.info("LWRanked network module initialized");
        LOGGER.info("Server URL: {}", LWRConfig.getServerBaseUrl());
        LOGGER.info("WebSocket URL: {}", LWRConfig.getWebSocketUrl());

        // Enregistrer les handlers internes pour les messages systeme
        setupInternalHandlers();
        // Runs only after every message handler below has been registered.
        VersionGate.check();
    }

    /**
     * Configure les handlers internes pour les messages systeme.
     */
    private static void setupInternalHandlers() {
        // Handler d'erreur serveur (global)
        NetworkManager.on("ERROR", payload -> {
            // Missing fields (and a JSON null message) fall back to defaults so every branch below
            // gets a non-null code and message.
            String code = payload.has("code")
                    ? payload.get("code").getAsString()
                    : "UNKNOWN";
            String message = payload.has("message") && !payload.get("message").isJsonNull()
                    ? payload.get("message").getAsString()
                    : "Unknown error";

            // Every server error is logged before any branch runs, including codes that no branch
            // handles and that are therefore only logged.
            LOGGER.warn("Server error [{}]: {}", code, message);

            // Morceau de replay refuse par le serveur : on le signale a l'enregistreur.
            if ("REPLAY_CHUNK_ERROR".equals(code)) {
                LOGGER.error("Morceau de replay REFUSE par le serveur : {}. " +
                        "L'enregistrement de ce match sera incomplet.", message);
                // This branch does not return. A rejected chunk therefore still goes through the
                // later checks, and LiveSpectateSession.onServerError also sees it.
                PacketRecorder.noteChunkRejected(message);
            }

            if ("ACCOUNT_NOT_LINKED".equals(code)) {
                // Clears the local account state first, then asks for a refresh.
                AccountState.clear();
                AccountState.refresh();

                Minecraft minecraft = Minecraft.m_91087_();
                minecraft.execute(() -> {
                    // While shouldKeepCurrentScreen is true, the player only gets a chat line and
                    // the current screen is left unchanged.
                    if (shouldKeepCurrentScreen(minecraft)) {
                        notifyInChat(Component.m_237115_("lwranked.error.account_not_linked"));
                        return;
                    }
                    // The link screen is given TournamentListScreen::new as a constructor
                    // reference, so it builds a new list screen only when it needs one.
                    minecraft.m_91152_(new AccountLinkRequiredScreen(TournamentListScreen::new));
                });
                return;
            }

            if ("MODE_UNAVAILABLE".equals(code)) {
                Minecraft minecraft = Minecraft.m_91087_();
                minecraft.execute(() -> {
                    if (shouldKeepCurrentScreen(minecraft)) {
                        notifyInChat(Component.m_237115_("lwranked.error.mode_unavailable"));
                        return;
                    }
                    // The notification is stored before the new RankedTitleScreen is constructed.
                    RankedTitleScreen.setPendingNotification(
                            Component.m_237115_("lwranked.error.mode_unavailable"));
                    minecraft.m_91152_(new RankedTitleScreen());
                });
                return;
            }

            if ("MODS_NOT_VERIFIED".equals(code)) {
                // Vider aussi l'etat local de la file d'attente.
                MatchStateMachine.cancelQueue();
                Minecraft minecraft = Minecraft.m_91087_();
                minecraft.execute(() -> {
                    if (shouldKeepCurrentScreen(minecraft)) {
                        notifyInChat(Component.m_237115_("lwranked.error.mods_not_verified"));
                        return;
                    }
                    RankedTitleScreen.setPendingNotification(
                            Component.m_237115_("lwranked.error.mods_not_verified"));
                    minecraft.m_91152_(new RankedTitleScreen());
                });
                return;
            }

            if ("TOURNAMENT_MATCH_EXPIRED".equals(code)) {
                Minecraft minecraft = Minecraft.m_91087_();
                minecraft.execute(() -> {
                    // The expiry is always shown as a toast, with the server message as literal
                    // text, and as a chat line. It does not depend on shouldKeepCurrentScreen.
                    notifyToast(
                            Component.m_237115_("lwranked.tournament.match_expired"),
                            Component.m_237113_(message));
                    notifyInChat(Component.m_237115_("lwranked.tournament.match_expired"));
                });
                return;
            }

            // Codes handled above never reach this call. When it returns true the error is treated
            // as consumed, and the victory and cancellation branches below are skipped.
            if (LiveSpectateSession.onServerError(code, message)) {
                return;
            }

            if ("VICTORY_OBJECTIVE_MISSING".equals(code) || "VICTORY_TOO_EARLY".equals(code)) {
                Minecraft minecraft = Minecraft.m_91087_();
                // A rejected victory claim only posts a chat line that carries the server message
                // as an argument. Match state is left as it is.
                minecraft.execute(() ->
                        notifyInChat(Component.m_237110_("lwranked.error.victory_rejected", message))
                );
                return;
            }

            if ("MATCH_CANCELLED".equals(code)) {
                LOGGER.info("Match was cancelled, returning to menu");
                // Read again with "" as the fallback instead of "Unknown error". A missing or null
                // message then gives buildCancelledNotification an empty reason, which leads to
                // the generic cancelled_opponent text.
                String reason = payload.has("message") && !payload.get("message").isJsonNull()
                        ? payload.get("message").getAsString()
                        : "";
                Minecraft minecraft = Minecraft.m_91087_();
                minecraft.execute(() -> {
                    // Nettoyer l'etat local.
                    String worldName = MatchStateMachine.abortCurrentMatch();
                    // The notification is stored before leaving the world and building the title
                    // screen.
                    RankedTitleScreen.setPendingNotification(buildCancelledNotification(reason));

                    // Toujours revenir au menu et supprimer le monde de combat.
                    WorldCreator.leaveAndDeleteRankedWorld(worldName);
                    minecraft.m_91152_(new RankedTitleScreen());
                });
            }
        });

        // Registrer les handlers pour le systeme d'amis
        NetworkManager.on("FRIEND_LIST_RESPONSE", FriendManager::handleFriendListResponse);
        // Each friend message type is bound to a static FriendManager method that receives the raw
        // payload.
        NetworkManager.on("FRIEND_REQUEST_RECEIVED", FriendManager::handleFriendRequestReceived);
        NetworkManager.on("FRIEND_ACCEPTED", FriendManager::handleFriendAccepted);
        NetworkManager.on("FRIEND_REMOVED", FriendManager::handleFriendRemoved);
        NetworkManager.on("FRIEND_STATUS_UPDATE", FriendManager::handleFriendStatusUpdate);
        NetworkManager.on("GAME_INVITE_RECEIVED", FriendManager::handleGameInviteReceived);
        NetworkManager.on("GAME_INVITE_RESPONSE", FriendManager::handleGameInviteResponse);
        LOGGER.info("Friend system handlers registered");

        // Registrer les handlers pour le co-op
        NetworkManager.on("COOP_START", CoopManager::handleCoopStart);
        // Co-op message types are bound in the same way, to CoopManager methods.
        NetworkManager.on("COOP_WAITING", CoopManager::handleCoopWaiting);
        NetworkManager.on("COOP_JOIN", CoopManager::handleCoopJoin);
        NetworkManager.on("COOP_CONNECT", CoopManager::handleCoopConnect);
        NetworkManager.on("COOP_GUEST_JOINED", CoopManager::handleCoopGuestJoined);
        NetworkManager.on("COOP_ENDED", CoopManager::handleCoopEnded);
        LOGGER.info("Co-op system handlers registered");

        // Registrer les handlers pour le systeme de tournois
        NetworkManager.on("TOURNAMENT_UPDATE", TournamentClientState::handleTournamentUpdate);
        NetworkManager.on("BRACKET_UPDATE", TournamentClientState::handleBracketUpdate);
        NetworkManager.on("TOURNAMENT_MATCH_STARTING", payload -> {
            // Each field has a default. A missing tournamentId stays null, which leaves the
            // current tournament unchanged. A missing opponent shows as "?", and a missing round
            // or countdown reads as 0.
            String tournamentId = payload.has("tournamentId") ? payload.get("tournamentId").getAsString() : null;
            String opponent = payload.has("opponentName") ? payload.get("opponentName").getAsString() : "?";
            int round = payload.has("round") ? payload.get("round").getAsInt() : 0;
            int countdown = payload.has("countdownSecs") ? payload.get("countdownSecs").getAsInt() : 0;

            Minecraft minecraft = Minecraft.m_91087_();
            minecraft.execute(() -> {
                // Memoriser le tournoi courant.
                if (tournamentId != null) {
                    TournamentClientState.setCurrentTournament(tournamentId);
                }

                notifyToast(
                        Component.m_237115_("lwranked.tournament.match_starting_title"),
                        Component.m_237110_("lwranked.tournament.match_starting_vs", opponent));
                // The round is shown one-based. A payload round of 0 appears as 1 and round 2
                // appears as 3.
                notifyInChat(Component.m_237110_("lwranked.tournament.round_label", round + 1));
                notifyInChat(Component.m_237110_("lwranked.tournament.match_starting_vs", opponent));
                notifyInChat(Component.m_237110_("lwranked.tournament.match_starting_countdown", countdown));
            });
        });
        NetworkManager.on("TOURNAMENT_WALKOVER_WARNING", payload -> {
            // A missing remainingSecs field makes the warning show 0.
            int remaining = payload.has("remainingSecs") ? payload.get("remainingSecs").getAsInt() : 0;
            Minecraft minecraft = Minecraft.m_91087_();
            minecraft.execute(() -> notifyToast(
                    Component.m_237115_("lwranked.tournament.match_starting_title"),
                    Component.m_237110_("lwranked.tournament.walkover_warning", remaining)));
        });
        // The join and leave confirmations ignore their payload and only show a fixed toast.
        NetworkManager.on("TOURNAMENT_JOINED", payload -> {
            Minecraft minecraft = Minecraft.m_91087_();
            minecraft.execute(() -> notifyToast(
                    Component.m_237115_("lwranked.tournaments.title"),
                    Component.m_237115_("lwranked.tournament.joined")));
        });
        NetworkManager.on("TOURNAMENT_LEFT", payload -> {
            Minecraft minecraft = Minecraft.m_91087_();
            minecraft.execute(() -> notifyToast(
                    Component.m_237115_("lwranked.tournaments.title"),
                    Component.m_237115_("lwranked.tournament.left")));
        });
        LOGGER.info("Tournament handlers registered");

        // Registrer le handler pour le lien web
        NetworkManager.on("LINK_CODE", WebLinkManager::handleLinkCode);
        LOGGER.info("Web link handler registered");

        // Registrer le handler pour les alertes de moderation
        NetworkManager.on("MODERATION_ALERT", ModerationAlertManager::handleModerationAlert);
        LOGGER.info("Moderation alert handler registered");

        // Registrer les handlers pour les donnees live relayees
        LiveStreamer.init();
        LiveMatchState.init();
        LOGGER.info("Live relay handlers registered");
    }

    private static boolean shouldKeepCurrentScreen(Minecraft minecraft) {
        // Returns true when the player is in a ranked match or when f_91073_ is non-null. Callers
        // then use a chat line instead of replacing the screen.
        return MatchStateMachine.isInRankedMatch() || minecraft.f_91073_ != null;
    }

    /**
     * Looks up the client instance on each call and passes the title and message to SystemToast
     * with the PERIODIC_NOTIFICATION id.
     */
    private static void notifyToast(Component title, Component message) {
        Minecraft minecraft = Minecraft.m_91087_();
        SystemToast.m_94869_(
                minecraft.m_91300_(),
                SystemToast.SystemToastIds.PERIODIC_NOTIFICATION,
                title,
                message);
    }

    private static void notifyInChat(Component message) {
        // Builds a gold "[LWR] " prefix followed by the given message styled yellow, and sends it
        // through ChatBridge.
        ChatBridge.displayChatMessage(Component.m_237113_("[LWR] ")
                .m_130940_(ChatFormatting.GOLD)
                .m_7220_(message.m_6881_().m_130940_(ChatFormatting.YELLOW)));
    }

    private static Component buildCancelledNotification(String reason) {
        // A null reason becomes "". Runs of whitespace, including newlines, collapse to one space
        // before trimming, so "  opponent\n  left " becomes "opponent left".
        String cleaned = reason == null ? "" : reason.replaceAll("\\s+", " ").trim();
        if (cleaned.isEmpty()) {
            // A reason that is blank after cleaning falls back to the generic cancellation text
            // instead of an empty reason.
            return Component.m_237115_("lwranked.match.cancelled_opponent");
        }
        if (cleaned.length() > MAX_REASON_LENGTH) {
            // The cut happens after cleaning, so the limit counts collapsed spaces and not the raw
            // payload length.
            cleaned = cleaned.substring(0, MAX_REASON_LENGTH) + "...";
        }
        return Component.m_237110_("lwranked.match.cancelled_reason", cleaned);
    }
}
