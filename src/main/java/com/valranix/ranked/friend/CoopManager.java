package com.valranix.ranked.friend;

import com.google.gson.JsonObject;
import com.valranix.ranked.client.screen.RankedTitleScreen;
import com.valranix.ranked.compat.FpsReducerBridge;
import com.valranix.ranked.compat.ModsPresent;
import com.valranix.ranked.match.WorldCreator;
import com.valranix.ranked.network.NetworkManager;
import com.mojang.logging.LogUtils;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.HttpUtil;
import net.minecraft.world.level.GameType;

import org.slf4j.Logger;

/**
 * Handles co-op session state and the messages exchanged with the server about it.
 */
public final class CoopManager {

    private static final Logger LOGGER = LogUtils.getLogger();

    @Nullable
    private static String currentSessionId = null;
    /**
     * Meaningful only while currentSessionId is non-null. clearSession resets it to false.
     */
    private static boolean isHost = false;
    @Nullable
    private static String partnerName = null;
    @Nullable
    private static String partnerUuid = null;
    @Nullable
    private static String sessionSeed = null;
    @Nullable
    private static String sessionMode = null;

    /** True once the host has opened the LAN port. */
    private static boolean lanOpened = false;
    /**
     * 0 means no port yet. sendHostReady sends nothing while it is 0.
     */
    private static int lanPort = 0;

    /** Public relay address learned from the co-op host's e4mc output. */
    @Nullable
    private static String relayAddress = null;

    /**
     * How long the host waits for the relay address before announcing the LAN port
     * anyway. 400 ticks = 20 seconds.
     */
    private static final int RELAY_WAIT_TICKS = 400;
    /**
     * Set when LAN opens and cleared by flushHostReady or clearSession. tick() counts
     * hostReadyTicks only while it is set.
     */
    private static boolean hostReadyPending = false;
    private static int hostReadyTicks = 0;

    /** Lives mode of the hosted session; null when not hosting one. */
    @Nullable
    private static volatile CoopSettings.LivesMode sessionLives = null;

    /**
     * True once this client is in its co-op session's world: for the host once LAN is
     * open, for the guest once it has joined the host's world.
     */
    private static volatile boolean inCoopWorld = false;

    private CoopManager() {}

    public static boolean isInCoopSession() {
        return currentSessionId != null;
    }

    public static boolean isCoopHost() {
        return isHost;
    }

    @Nullable
    public static String getCurrentSessionId() {
        return currentSessionId;
    }

    @Nullable
    public static String getPartnerName() {
        return partnerName;
    }

    /**
     * Record the relay address reported by e4mc. If the host has already opened LAN,
     * the pending announcement is sent right away.
     * Called from CoopRelayWatcher.
     */
    static void onRelayAddress(String address) {
        // A repeated report of the same address returns here, so COOP_HOST_READY is not sent
        // again. A different address replaces the stored one and, once LAN is open, is announced
        // again.
        if (address.equals(relayAddress)) return;
        relayAddress = address;
        // Before LAN is open the address is only stored. onHostWorldReady sends it once the port
        // is known.
        if (isHost && currentSessionId != null && lanOpened) {
            LOGGER.info("[Coop] Adresse de relais connue pour la session {}", currentSessionId);
            flushHostReady();
        }
    }

    /**
     * Who the session is with: the host for a guest, the joined guests for the host.
     */
    @Nullable
    public static String getPartnersLabel() {
        // A guest gets the host's name. The host gets the joined guests in join order, each once,
        // or null while none has joined.
        if (!isHost) return partnerName;
        return guestNames.isEmpty() ? null : String.join(", ", guestNames);
    }
    /**
     * Insertion-ordered, so the label lists guests in the order COOP_GUEST_JOINED arrived. It is
     * emptied only by clearSession.
     */
    private static final Set<String> guestNames = new LinkedHashSet<>();

    // ------------------------------------------------------------------
    //  Host-side: open LAN after co-op world is created
    // ------------------------------------------------------------------

    /**
     * Called when the host's co-op world has been created and is ready.
     * Opens LAN on a free port and announces it to the server.
     * Must be called on the client main thread.
     */
    public static void onHostWorldReady() {
        // Only the host of an active session opens LAN. A guest or a stray call returns without
        // touching state.
        if (!isHost || currentSessionId == null) {
            LOGGER.warn("onHostWorldReady called but not hosting a co-op session");
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        IntegratedServer server = mc.m_91092_();
        if (server == null) {
            LOGGER.error("No integrated server available to open LAN");
            return;
        }

        // Repeated calls do nothing once LAN is open. A failed open leaves lanOpened false, so a
        // later call tries again on a new port.
        if (!lanOpened) {
            int chosenPort = HttpUtil.m_13939_();
            boolean success = server.m_7386_(GameType.SURVIVAL, false, chosenPort);
            if (success) {
                int port = server.m_7010_(); // Read the port actually opened
                if (port <= 0) {
                    // Fall back to the port we requested so COOP_HOST_READY still fires.
                    port = chosenPort;
                }
                lanOpened = true;
                lanPort = port;
                inCoopWorld = true;
                LOGGER.info("[Coop] LAN opened on port {}", port);

                // Defer the announcement to tick() until the relay has reported the public
                // host, unless it already has.
                hostReadyPending = true;
                hostReadyTicks = 0;
                // If the relay reported before LAN opened, announce now instead of waiting up to
                // RELAY_WAIT_TICKS.
                if (relayAddress != null) {
                    flushHostReady();
                }

                // Scoreboard changes belong on the server thread.
                server.execute(() -> {
                    CoopScoreboard.install(server);
                    announceLivesRule(server);
                });

                // Send the co-op invites queued while the world was being created.
                FriendManager.flushPendingCoopInvites();

                if (mc.f_91074_ != null) {
                    mc.f_91074_.m_5661_(
                        Component.m_237113_("[LWRanked] Monde ouvert - en attente de "
                                + (partnerName != null ? partnerName : "aucun pour l'instant")),
                        false);
                }
            } else {
                // On failure nothing is marked pending, so no COOP_HOST_READY is ever sent for
                // this attempt.
                LOGGER.error("[Coop] Failed to open LAN");
                if (mc.f_91074_ != null) {
                    mc.f_91074_.m_5661_(
                        Component.m_237113_("Erreur: Impossible d'ouvrir le LAN"),
                        true);
                }
            }
        }
    }

    /**
     * Broadcast the session's lives rule to everyone in the host's co-op world.
     * Players joining later get it through announceLivesRuleTo.
     */
    private static void announceLivesRule(MinecraftServer server) {
        // The volatile field is read once, so the null check and the message use the same value.
        // It is null if the session was cleared before this server task ran.
        CoopSettings.LivesMode mode = sessionLives;
        if (mode == null) return;

        server.m_6846_().m_240416_(livesRuleMessage(mode), false);
    }

    private static Component livesRuleMessage(CoopSettings.LivesMode mode) {
        return Component.m_237110_("lwranked.coop.lives.announce",
            Component.m_237115_(mode.translationKey()),
            Component.m_237115_(mode.detailKey()));
    }

    /**
     * Send COOP_HOST_READY to the server so it relays the relay host:port to the guest.
     */
    private static void sendHostReady() {
        // Both a session and a port are required. A call before LAN opens sends nothing.
        if (currentSessionId == null || lanPort == 0) return;

        JsonObject payload = new JsonObject();
        payload.addProperty("sessionId", currentSessionId);
        payload.addProperty("port", lanPort);
        // The public relay host, when known, so the guest dials the tunnel.
        if (relayAddress != null) {
            // Without a relay address the payload carries only sessionId and port.
            payload.addProperty("host", relayAddress);
        }

        NetworkManager.send("COOP_HOST_READY", payload);
    }

    /**
     * Called every client tick. Sends the pending host announcement once the relay host
     * is known, or at the latest when RELAY_WAIT_TICKS runs out.
     */
    public static void tick() {
        if (!hostReadyPending) return;

        // The counter advances only while no relay address is known, because || skips the
        // increment once one is. At 20 ticks per second, 400 ticks send the announcement after 20
        // seconds without a host field.
        if (relayAddress != null || ++hostReadyTicks >= RELAY_WAIT_TICKS) {
            if (relayAddress == null) {
                // No relay answered: no guest will be able to connect, so say so.
                LOGGER.warn("[Coop] Aucune adresse de relais apres {} ticks : aucun"
                    + " invite ne pourra se connecter", hostReadyTicks);
                notifyPlayer(Component.m_237115_("lwranked.coop.no_relay_host").getString());
            }
            flushHostReady();
        }
    }

    /** Send the pending host announcement now. */
    private static void flushHostReady() {
        // Pending is cleared even when sendHostReady returns without sending, so tick() stops
        // counting either way.
        hostReadyPending = false;
        hostReadyTicks = 0;
        sendHostReady();
    }

    // ------------------------------------------------------------------
    //  Guest-side: notify server that we entered the co-op world
    // ------------------------------------------------------------------

    /**
     * Called when the guest's client enters the host's world. Sends COOP_GUEST_JOINED
     * once per session.
     * Must be called on the client main thread.
     */
    public static void notifyGuestJoined() {
        // inCoopWorld makes this fire once per session. Only clearSession resets it.
        if (currentSessionId == null || inCoopWorld) return;
        inCoopWorld = true;

        JsonObject payload = new JsonObject();
        payload.addProperty("sessionId", currentSessionId);
        NetworkManager.send("COOP_GUEST_JOINED", payload);

        LOGGER.info("[Coop] Monde de l'hote rejoint, session {}", currentSessionId);
    }

    /**
     * Called once the client has left the world it was in.
     * If that world belonged to the active co-op session, the session is over for us
     * and the server is told so.
     */
    public static void onCoopWorldLeft() {
        // Leaving any world that is not this session's does nothing.
        if (!inCoopWorld) return;
        LOGGER.info("[Coop] Monde de la session quitte : COOP_LEAVE envoye");
        // leaveSession clears the session, so a second leave event finds no session and sends
        // nothing.
        leaveSession();
    }

    // ------------------------------------------------------------------
    //  Session management
    // ------------------------------------------------------------------

    /**
     * Leave the current co-op session and notify the server.
     */
    public static void leaveSession() {
        // Without a session no COOP_LEAVE is sent.
        if (currentSessionId == null) return;

        JsonObject payload = new JsonObject();
        payload.addProperty("sessionId", currentSessionId);
        NetworkManager.send("COOP_LEAVE", payload);

        // Clears everything after the message is built, including relay state, queued invites and
        // the FPS Reducer suspension.
        clearSession();
    }

    // ------------------------------------------------------------------
    //  Server -> Client handlers
    // ------------------------------------------------------------------

    /**
     * Handle COOP_START from server (sent to the host).
     */
    public static void handleCoopStart(JsonObject payload) {
        final String sessionId = optString(payload, "sessionId");
        final String seedString = optString(payload, "seed");
        final long seed;
        // Missing fields abort before any field is written, so an existing session stays as it
        // was.
        if (sessionId == null || seedString == null) {
            LOGGER.error("[Coop] COOP_START inexploitable (sessionId={}, seed={}) : aucun monde ne sera cree",
                sessionId, seedString);
            notifyPlayer("[LWRanked] Session co-op invalide : le monde n'a pas pu etre cree");
            return;
        }
        try {
            // The seed is parsed before state changes, so an unparsable seed leaves no half-set
            // session. For example "12x" fails here, and nothing is stored.
            seed = Long.parseLong(seedString);
        } catch (NumberFormatException e) {
            LOGGER.error("[Coop] Seed co-op illisible : {}", seedString);
            notifyPlayer("[LWRanked] Seed co-op invalide : le monde n'a pas pu etre cree");
            return;
        }
        currentSessionId = sessionId;
        sessionSeed = seedString;
        // A missing or null mode becomes "EXTENDED".
        sessionMode = optString(payload, "mode", "EXTENDED");
        isHost = true;
        // guestName may be absent. partnerName then stays null until the first COOP_GUEST_JOINED
        // fills it.
        partnerName = optString(payload, "guestName");
        partnerUuid = optString(payload, "guestUuid");
        // Reset so that onHostWorldReady opens LAN again for this session.
        lanOpened = false; // Will be opened when world is ready

        // Snapshot the player's lives choice now: it sets the world's hardcore flag and
        // the rules of the whole session.
        sessionLives = CoopSettings.getLivesMode();
        onSessionBegan();

        LOGGER.info("[Coop] Starting co-op session {} as HOST (guest: {}, seed: {}, vies: {})",
            currentSessionId, partnerName != null ? partnerName : "aucun pour l'instant", seed,
            sessionLives);

        // Create the co-op world with the seed
        final boolean hardcore = sessionLives == CoopSettings.LivesMode.SHARED;
        // The hardcore flag is computed before queuing, and world creation runs on the client main
        // thread. Only SHARED lives make the world hardcore.
        Minecraft.m_91087_().execute(() -> {
            WorldCreator.createCoopWorld(seed, sessionMode, hardcore);
        });
    }

    /**
     * Suspend FPS Reducer for the session, from the moment it is set up.
     */
    private static void onSessionBegan() {
        // The bridge is touched only when the mod is present. clearSession restores it under the
        // same check.
        if (ModsPresent.FPSREDUCER) {
            Minecraft.m_91087_().execute(FpsReducerBridge::suspend);
        }
    }

    /** optString with a fallback for missing or null fields. */
    private static String optString(JsonObject payload, String field, String fallback) {
        String value = optString(payload, field);
        return value != null ? value : fallback;
    }

    @Nullable
    private static String optString(JsonObject payload, String field) {
        // A missing field and a JSON null both give null. A present primitive goes through
        // getAsString, so a numeric seed 42 comes back as "42".
        return payload.has(field) && !payload.get(field).isJsonNull()
            ? payload.get(field).getAsString() : null;
    }

    /** Say why nothing is about to happen, where the player is still looking. */
    private static void notifyPlayer(String message) {
        // Runs on the main thread. The message is dropped when no local player exists.
        Minecraft.m_91087_().execute(() -> {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ != null) {
                mc.f_91074_.m_5661_(Component.m_237113_(message), false);
            }
        });
    }

    /**
     * Handle COOP_WAITING (sent to the guest while the host creates the world).
     */
    public static void handleCoopWaiting(JsonObject payload) {
        // All three fields are read with get(...) directly. A missing one throws here, before any
        // session state is written.
        final String sessionId = payload.get("sessionId").getAsString();
        final String hostName = payload.get("hostName").getAsString();
        final String message = payload.get("message").getAsString();

        currentSessionId = sessionId;
        isHost = false;
        partnerName = hostName;
        onSessionBegan();

        LOGGER.info("[Coop] Waiting for host {} to create world", hostName);

        // Show a waiting message to the player
        Minecraft.m_91087_().execute(() -> {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ != null) {
                mc.f_91074_.m_5661_(
                    Component.m_237113_(message),
                    false
                );
            }
        });
    }

    /**
     * Handle COOP_JOIN (sent to the guest).
     */
    public static void handleCoopJoin(JsonObject payload) {
        // The guest's session id is read from the "matchId" field.
        final String sessionId = payload.get("matchId").getAsString();
        final String seed = payload.get("seed").getAsString();
        final String mode = payload.get("mode").getAsString();
        final String hostName = payload.get("hostName").getAsString();
        final String hostUuid = payload.get("hostUuid").getAsString();

        currentSessionId = sessionId;
        sessionSeed = seed;
        sessionMode = mode;
        isHost = false;
        partnerName = hostName;
        partnerUuid = hostUuid;
        onSessionBegan();

        LOGGER.info("[Coop] Ready to join co-op with {} (seed: {})", hostName, seed);
    }

    /**
     * Handle COOP_CONNECT (sent to guest by server after host opened LAN).
     * Connects the guest's client to the host's world via the relay.
     */
    public static void handleCoopConnect(JsonObject payload) {
        // Returns before any state change when the port is absent or null.
        if (!payload.has("port") || payload.get("port").isJsonNull()) {
            LOGGER.error("[Coop] COOP_CONNECT sans port : impossible de rejoindre l'hote");
            return;
        }
        // A second COOP_CONNECT after joining is ignored, so the guest is not reconnected.
        if (inCoopWorld) {
            LOGGER.info("[Coop] COOP_CONNECT ignore : deja dans le monde de la session");
            return;
        }

        // The port must be a number; the relay address is what the guest dials.
        payload.get("port").getAsInt();
        // The claimed host is passed through sanitizeRelayHost, so it is lowercased and stripped
        // of trailing dots before it is dialled.
        final String claimedHost = optString(payload, "host");
        // Refuse, not warn-then-proceed: a host outside the relay allowlist is never dialled.
        final String address = CoopRelayWatcher.sanitizeRelayHost(claimedHost) != null
            ? CoopRelayWatcher.sanitizeRelayHost(claimedHost)
            : null;

        // A host that was sent but refused aborts with a log entry only. The player gets no
        // message.
        if (claimedHost != null && address == null) {
            LOGGER.error("[Coop] Adresse d'hote refusee (hors relais e4mc) : connexion annulee");
            return;
        }
        // Without a relay host the guest has nothing reachable to dial: stop and say so.
        if (address == null) {
            LOGGER.error("[Coop] Aucune adresse de relais : connexion refusee (e4mc n'a rien attribue)");
            notifyPlayer(Component.m_237115_("lwranked.coop.no_relay").getString());
            return;
        }

        LOGGER.info("[Coop] Connexion automatique au monde de l'hote ({})",
            address != null ? "relais" : "reseau local");

        // The connect screen is opened on the client main thread. The address is always a
        // sanitized relay host by this point.
        Minecraft.m_91087_().execute(() -> {
            Minecraft mc = Minecraft.m_91087_();
            ServerData serverData = new ServerData(
                "Co-op " + (partnerName != null ? partnerName : ""),
                address,
                false
            );
            // Connect directly, with RankedTitleScreen as the screen to return to if the
            // connection fails or is cancelled.
            ConnectScreen.m_278792_(new RankedTitleScreen(), mc, ServerAddress.m_171864_(address), serverData, false);
        });
    }

    /**
     * Handle COOP_GUEST_JOINED (sent to the host).
     * The guest has entered the co-op world.
     */
    public static void handleCoopGuestJoined(JsonObject payload) {
        // The set drops repeated names. partnerName keeps the first guest that joined.
        final String guestName = payload.get("guestName").getAsString();
        guestNames.add(guestName);
        if (partnerName == null) {
            partnerName = guestName;
        }
        LOGGER.info("[Coop] Guest {} joined the session", guestName);

        // Notify player
        Minecraft.m_91087_().execute(() -> {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ != null) {
                mc.f_91074_.m_5661_(
                    Component.m_237113_(guestName + " a rejoint la partie !"),
                    false
                );
            }
        });
    }

    /**
     * Handle COOP_ENDED from server.
     */
    public static void handleCoopEnded(JsonObject payload) {
        final String reason = payload.get("reason").getAsString();

        LOGGER.info("[Coop] Session ended: {}", reason);

        // isHost is captured now because clearSession below resets it before the queued task runs.
        boolean wasHost = isHost;
        Minecraft.m_91087_().execute(() -> {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ != null) {
                mc.f_91074_.m_5661_(
                    Component.m_237113_("Session co-op terminee: " + reason),
                    false
                );
            }
            MinecraftServer server = mc.m_91092_();
            // Scoreboard and tuning cleanup happens only on the host, and only while an integrated
            // server still exists.
            if (wasHost && server != null) {
                server.execute(() -> {
                    CoopScoreboard.uninstall(server);
                    // Undo the session's simulation distance tuning.
                    CoopTuning.restoreSimulationDistance(server);
                });
            }
        });

        // Cleared immediately rather than in the queued task. No COOP_LEAVE is sent, since the
        // server ended the session.
        clearSession();
    }

    /**
     * Client disconnected - clean up co-op session.
     */
    public static void onDisconnect() {
        // Sends COOP_LEAVE and clears local state. Without a session it does nothing.
        if (currentSessionId != null) {
            leaveSession();
        }
    }

    /** True once the client is in its own co-op session's world. */
    public static boolean hasEnteredCoopWorld() {
        return inCoopWorld;
    }

    public static boolean isUnlimitedLivesSession() {
        return sessionLives == CoopSettings.LivesMode.UNLIMITED;
    }

    @Nullable
    public static CoopSettings.LivesMode getSessionLives() {
        return sessionLives;
    }

    /** Re-send the lives rule to a player who just connected to an already announced world. */
    public static void announceLivesRuleTo(ServerPlayer player) {
        // The volatile field is read once, as in announceLivesRule.
        CoopSettings.LivesMode mode = sessionLives;
        if (mode != null) {
            player.m_213846_(livesRuleMessage(mode));
        }
    }

    private static void clearSession() {
        currentSessionId = null;
        isHost = false;
        partnerName = null;
        guestNames.clear();
        partnerUuid = null;
        sessionSeed = null;
        sessionMode = null;
        lanOpened = false;
        lanPort = 0;
        hostReadyPending = false;
        hostReadyTicks = 0;
        relayAddress = null;
        sessionLives = null;
        // After this, onCoopWorldLeft does nothing, so leaving the world after the session ended
        // sends no second COOP_LEAVE.
        inCoopWorld = false;
        // Drop co-op invites still queued for this session.
        FriendManager.clearPendingCoopInvites();

        if (ModsPresent.FPSREDUCER) {
            Minecraft.m_91087_().execute(FpsReducerBridge::restore);
        }
    }
}
