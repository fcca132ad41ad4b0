package com.valranix.ranked.friend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valranix.ranked.client.screen.FriendListScreen;
import com.valranix.ranked.client.screen.GameInviteScreen;
import com.valranix.ranked.client.screen.RankedTitleScreen;
import com.valranix.ranked.client.sound.RankedSounds;
import com.valranix.ranked.match.MatchStateMachine;
import com.valranix.ranked.network.NetworkManager;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;

/**
 * Client-side manager for friend relationships, online status, and game invites.
 */
public final class FriendManager {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Friend info received from server. */
    public record FriendInfo(
            String id,
            String uuid,
            String name,
            int elo,
            OnlineStatus status
    ) {}

    /** Online status of a friend. */
    public enum OnlineStatus {
        ONLINE,
        IN_QUEUE,
        IN_MATCH,
        OFFLINE
    }

    /** Pending friend request. */
    public record FriendRequestInfo(
            String id,
            String senderUuid,
            String senderName,
            int senderElo,
            long receivedAt
    ) {}

    /** Active game invite. */
    public record GameInvite(
            String inviteId,
            String type,
            String senderUuid,
            String senderName,
            String mode,
            long expiresAt
    ) {}

    // Local state cache
    private static final Map<String, FriendInfo> friends = new ConcurrentHashMap<>();
    /**
     * Caches use concurrent maps because handlers write them directly and only pass UI work to the
     * client thread via execute. Friends are keyed by user id; requests and invites are keyed by
     * their own id.
     */
    private static final Map<String, FriendRequestInfo> pendingRequests = new ConcurrentHashMap<>();
    private static final Map<String, GameInvite> activeInvites = new ConcurrentHashMap<>();

    // Callbacks for UI updates — Nullable as they may be unset initially
    @Nullable
    private static Consumer<Void> onFriendListUpdated = null;
    @Nullable
    private static Consumer<GameInvite> onInviteReceived = null;

    private FriendManager() {}

    // ═══════════════════════════════════════════════════════════
    // CLIENT ACTIONS (send requests to server)
    // ═══════════════════════════════════════════════════════════

    /** Request the full friend list from server. */
    public static void requestFriendList() {
        NetworkManager.send("FRIEND_LIST", new JsonObject());
    }

    /** Send a friend request to a player. */
    public static void sendFriendRequest(String targetName) {
        JsonObject payload = new JsonObject();
        payload.addProperty("targetName", targetName);
        NetworkManager.send("FRIEND_REQUEST", payload);
    }

    /** Accept a pending friend request. */
    public static void acceptFriendRequest(String requestId) {
        JsonObject payload = new JsonObject();
        payload.addProperty("requestId", requestId);
        NetworkManager.send("FRIEND_ACCEPT", payload);
    }

    /** Decline a pending friend request. */
    public static void declineFriendRequest(String requestId) {
        JsonObject payload = new JsonObject();
        payload.addProperty("requestId", requestId);
        NetworkManager.send("FRIEND_DECLINE", payload);
    }

    /** Remove a friend. */
    public static void removeFriend(String friendUserId) {
        JsonObject payload = new JsonObject();
        payload.addProperty("friendUserId", friendUserId);
        NetworkManager.send("FRIEND_REMOVE", payload);
    }

    /** Invite a friend to a duel. */
    public static void inviteToDuel(String friendUserId, String mode) {
        JsonObject payload = new JsonObject();
        payload.addProperty("friendUserId", friendUserId);
        payload.addProperty("mode", mode);
        NetworkManager.send("DUEL_INVITE", payload);
    }

    /**
     * Invitations co-op lancees hors session : retenues (cle = identifiant de
     * l'ami, valeur = mode) et envoyees quand le monde de la session est pret.
     */
    private static final Map<String, String> PENDING_COOP_INVITES = new LinkedHashMap<>();

    /** Invite a friend to co-op play. */
    public static void inviteToCoop(String friendUserId, String mode) {
        // Keyed by friend id in insertion order. Inviting the same friend twice before the world
        // is ready keeps one entry with the latest mode, and COOP_OPEN is sent again each time.
        if (!CoopManager.isInCoopSession()) {
            // Pas encore de session : l'invitation est differee et le serveur est
            // prie d'ouvrir une session co-op pour ce mode.
            PENDING_COOP_INVITES.put(friendUserId, mode);
            LOGGER.info("[Coop] Invitation differee : le monde de la session est en preparation");
            JsonObject open = new JsonObject();
            open.addProperty("mode", mode);
            NetworkManager.send("COOP_OPEN", open);
            return;
        }
        sendCoopInvite(friendUserId, mode);
    }

    /** Appele au moment ou le monde co-op est pret : les invitations en
     *  attente partent des maintenant. */
    public static void flushPendingCoopInvites() {
        // Returning early avoids logging an empty flush.
        if (PENDING_COOP_INVITES.isEmpty()) {
            return;
        }
        // Sending from a snapshot and clearing first leaves the pending map empty, so a second
        // flush sends nothing. Invites go out in the order they were first added.
        Map<String, String> pending = new LinkedHashMap<>(PENDING_COOP_INVITES);
        PENDING_COOP_INVITES.clear();
        LOGGER.info("[Coop] Monde pret : envoi de {} invitation(s) en attente", pending.size());
        pending.forEach(FriendManager::sendCoopInvite);
    }

    /** Abandonne les invitations en attente sans les envoyer. */
    public static void clearPendingCoopInvites() {
        PENDING_COOP_INVITES.clear();
    }

    private static void sendCoopInvite(String friendUserId, String mode) {
        JsonObject payload = new JsonObject();
        payload.addProperty("friendUserId", friendUserId);
        payload.addProperty("mode", mode);
        NetworkManager.send("COOP_INVITE", payload);
    }

    /** Accept a duel invite. */
    public static void acceptDuel(String inviteId) {
        JsonObject payload = new JsonObject();
        payload.addProperty("inviteId", inviteId);
        NetworkManager.send("DUEL_ACCEPT", payload);
        // The invite is dropped locally as soon as the reply is sent, without waiting for the
        // server.
        activeInvites.remove(inviteId);
    }

    /** Decline a duel invite. */
    public static void declineDuel(String inviteId) {
        JsonObject payload = new JsonObject();
        payload.addProperty("inviteId", inviteId);
        NetworkManager.send("DUEL_DECLINE", payload);
        activeInvites.remove(inviteId);
    }

    /** Accept a co-op invite. */
    public static void acceptCoop(String inviteId) {
        JsonObject payload = new JsonObject();
        payload.addProperty("inviteId", inviteId);
        NetworkManager.send("COOP_ACCEPT", payload);
        activeInvites.remove(inviteId);
    }

    /** Decline a co-op invite. */
    public static void declineCoop(String inviteId) {
        JsonObject payload = new JsonObject();
        payload.addProperty("inviteId", inviteId);
        NetworkManager.send("COOP_DECLINE", payload);
        activeInvites.remove(inviteId);
    }

    // ═══════════════════════════════════════════════════════════
    // GETTERS (read local state)
    // ═══════════════════════════════════════════════════════════

    /** Get all friends. */
    public static List<FriendInfo> getFriends() {
        // Returns a copy, so callers cannot change the cache. The order is not defined.
        return new ArrayList<>(friends.values());
    }

    /** Get pending friend requests received. */
    public static List<FriendRequestInfo> getPendingRequests() {
        return new ArrayList<>(pendingRequests.values());
    }

    /** Get active game invites (not expired). */
    public static List<GameInvite> getActiveInvites() {
        long now = System.currentTimeMillis();
        // Remove expired invites
        activeInvites.entrySet().removeIf(e -> e.getValue().expiresAt() < now);
        return new ArrayList<>(activeInvites.values());
    }

    /** Get a friend by user ID. */
    @Nullable
    public static FriendInfo getFriendById(String id) {
        return friends.get(id);
    }

    /** Get friend count. */
    public static int getFriendCount() {
        return friends.size();
    }

    /** Get pending request count. */
    public static int getPendingRequestCount() {
        return pendingRequests.size();
    }

    // ═══════════════════════════════════════════════════════════
    // CALLBACK REGISTRATION
    // ═══════════════════════════════════════════════════════════

    /** Set callback for when friend list is updated. */
    public static void setOnFriendListUpdated(@Nullable Consumer<Void> callback) {
        onFriendListUpdated = callback;
    }

    /** Set callback for when a game invite is received. */
    public static void setOnInviteReceived(@Nullable Consumer<GameInvite> callback) {
        onInviteReceived = callback;
    }

    // ═══════════════════════════════════════════════════════════
    // PACKET HANDLERS (from server)
    // ═══════════════════════════════════════════════════════════

    /** Handle the friend list response from the server. */
    public static void handleFriendListResponse(JsonObject payload) {
        // This is a full replacement: entries absent from the response disappear. Active invites
        // are not touched.
        friends.clear();
        pendingRequests.clear();

        if (payload.has("friends") && payload.get("friends").isJsonArray()) {
            JsonArray friendsArray = payload.getAsJsonArray("friends");
            for (JsonElement elem : friendsArray) {
                // Every field is required. A missing field or a non-object element throws and
                // stops the rebuild at that element.
                JsonObject f = elem.getAsJsonObject();
                FriendInfo info = new FriendInfo(
                        f.get("id").getAsString(),
                        f.get("uuid").getAsString(),
                        f.get("name").getAsString(),
                        f.get("elo").getAsInt(),
                        parseStatus(f.get("status").getAsString())
                );
                // A duplicate id in the array keeps the last entry.
                friends.put(info.id(), info);
            }
        }

        if (payload.has("pendingRequests") && payload.get("pendingRequests").isJsonArray()) {
            JsonArray requestsArray = payload.getAsJsonArray("pendingRequests");
            for (JsonElement elem : requestsArray) {
                JsonObject r = elem.getAsJsonObject();
                FriendRequestInfo info = new FriendRequestInfo(
                        r.get("id").getAsString(),
                        r.get("senderUuid").getAsString(),
                        r.get("senderName").getAsString(),
                        r.get("senderElo").getAsInt(),
                        r.get("receivedAt").getAsLong()
                );
                pendingRequests.put(info.id(), info);
            }
        }

        LOGGER.info("Friend list updated: {} friends, {} pending requests", friends.size(), pendingRequests.size());

        if (onFriendListUpdated != null) {
            // The callback runs on the client thread with null, since it carries no data.
            Minecraft.m_91087_().execute(() -> onFriendListUpdated.accept(null));
        }
    }

    /** Handle an incoming friend request. */
    public static void handleFriendRequestReceived(JsonObject payload) {
        // receivedAt is the local arrival time, unlike the list response, which carries the
        // server's value.
        FriendRequestInfo info = new FriendRequestInfo(
                payload.get("requestId").getAsString(),
                payload.get("senderUuid").getAsString(),
                payload.get("senderName").getAsString(),
                payload.get("senderElo").getAsInt(),
                System.currentTimeMillis()
        );
        // A request with an id already cached replaces the earlier entry.
        pendingRequests.put(info.id(), info);

        LOGGER.info("Received friend request from {}", info.senderName());

        // Notify player
        Minecraft.m_91087_().execute(() -> {
            Minecraft mc = Minecraft.m_91087_();
            // The chat notice is skipped when f_91074_ is null, but the request stays cached and
            // the callback still fires.
            if (mc.f_91074_ != null) {
                mc.f_91074_.m_5661_(
                        Component.m_237110_("lwranked.friend.request_received", info.senderName()),
                        false
                );
            }
        });

        if (onFriendListUpdated != null) {
            Minecraft.m_91087_().execute(() -> onFriendListUpdated.accept(null));
        }
    }

    /** Handle the notice that a friend request was accepted. */
    public static void handleFriendAccepted(JsonObject payload) {
        String friendUuid = payload.get("friendUuid").getAsString();
        String friendName = payload.get("friendName").getAsString();
        int friendElo = payload.get("friendElo").getAsInt();

        // The cache is not updated here. The new friend shows up after the friend list reply to
        // the request sent below.
        LOGGER.info("Friend request accepted: {}", friendName);

        // Notify player
        Minecraft.m_91087_().execute(() -> {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ != null) {
                mc.f_91074_.m_5661_(
                        Component.m_237110_("lwranked.friend.accepted", friendName),
                        false
                );
            }
        });

        // Refresh friend list
        requestFriendList();
    }

    /** Handle the notice that a friend was removed. */
    public static void handleFriendRemoved(JsonObject payload) {
        String friendUserId = payload.get("friendUserId").getAsString();
        // The reason defaults to REMOVED when absent and is only used in the log.
        String reason = payload.has("reason") ? payload.get("reason").getAsString() : "REMOVED";

        // A friend who is not cached is logged nothing, but the UI callback fires anyway.
        FriendInfo removed = friends.remove(friendUserId);

        if (removed != null) {
            // Requests are keyed by their own id: the removed friend's are found by sender uuid.
            pendingRequests.values().removeIf(r -> r.senderUuid().equals(removed.uuid()));
            LOGGER.info("Friend removed: {} (reason: {})", removed.name(), reason);
        }

        if (onFriendListUpdated != null) {
            Minecraft.m_91087_().execute(() -> onFriendListUpdated.accept(null));
        }
    }

    /** Handle a friend's online status change. */
    public static void handleFriendStatusUpdate(JsonObject payload) {
        String friendUserId = payload.get("friendUserId").getAsString();
        OnlineStatus status = parseStatus(payload.get("status").getAsString());

        FriendInfo old = friends.get(friendUserId);
        // An update for an unknown id changes nothing, though the callback still fires.
        if (old != null) {
            // Records are immutable, so the entry is replaced with a copy carrying the new status.
            FriendInfo updated = new FriendInfo(old.id(), old.uuid(), old.name(), old.elo(), status);
            friends.put(friendUserId, updated);
            LOGGER.debug("Friend {} status changed to {}", old.name(), status);
        }

        if (onFriendListUpdated != null) {
            Minecraft.m_91087_().execute(() -> onFriendListUpdated.accept(null));
        }
    }

    /** Handle an incoming game invite. */
    public static void handleGameInviteReceived(JsonObject payload) {
        GameInvite invite = new GameInvite(
                payload.get("inviteId").getAsString(),
                payload.get("type").getAsString(),
                payload.get("senderUuid").getAsString(),
                payload.get("senderName").getAsString(),
                payload.get("mode").getAsString(),
                payload.get("expiresAt").getAsLong()
        );
        // The invite is stored before any UI work, so it stays listed even when the invite screen
        // does not open.
        activeInvites.put(invite.inviteId(), invite);

        LOGGER.info("Received {} invite from {}", invite.type(), invite.senderName());

        // Jingle joue meme si l'ecran d'invite n'est pas ouvert.
        RankedSounds.inviteReceived();

        // The invite screen only opens when the player can be interrupted right
        // now; otherwise the invite stays in the active list. The chat
        // notification is sent either way.
        Minecraft.m_91087_().execute(() -> {
            Minecraft mc = Minecraft.m_91087_();

            // Notify the player via chat too — useful when the screen is not shown.
            String key = "DUEL".equals(invite.type())
                    ? "lwranked.friend.duel_invite"
                    : "lwranked.friend.coop_invite";
            // Any type other than "DUEL" gets the co-op text. The chat line is skipped when
            // f_91074_ is null.
            if (mc.f_91074_ != null) {
                mc.f_91074_.m_5661_(Component.m_237110_(key, invite.senderName()), false);
            }

            // Decide whether to interrupt with GameInviteScreen now.
            if (canInterrupt(mc)) {
                mc.m_91152_(new GameInviteScreen(invite, mc.f_91080_));
            }

            // Runs after the screen decision, whether or not the screen opened.
            if (onInviteReceived != null) {
                onInviteReceived.accept(invite);
            }
        });
    }

    /** Only allow a friend-invite modal to take over the screen when the
     *  player is idle in the menus: no ranked match, no open world, and
     *  either no screen or the title / friend list screen. */
    private static boolean canInterrupt(Minecraft mc) {
        // The checks run in this order. Any false result leaves the invite in the active list for
        // later.
        if (MatchStateMachine.isInRankedMatch()) return false;           // ranked match in progress
        if (mc.f_91073_ != null) return false;                            // any open world
        // Only screens where it makes sense to take over.
        return mc.f_91080_ == null
                || mc.f_91080_ instanceof RankedTitleScreen
                || mc.f_91080_ instanceof FriendListScreen;
    }

    /** Handle the response to a game invite this player sent. */
    public static void handleGameInviteResponse(JsonObject payload) {
        String inviteId = payload.get("inviteId").getAsString();
        // "accepted" must be present and boolean. The local invite cache is not changed here.
        boolean accepted = payload.get("accepted").getAsBoolean();

        LOGGER.info("Game invite {} was {}", inviteId, accepted ? "accepted" : "declined");

        // Notify sender
        Minecraft.m_91087_().execute(() -> {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ != null) {
                String key = accepted
                        ? "lwranked.friend.invite_accepted"
                        : "lwranked.friend.invite_declined";
                mc.f_91074_.m_5661_(Component.m_237115_(key), false);
            }
        });
    }

    /** Handle the server's notice that a co-op session is being joined. */
    public static void handleCoopJoin(JsonObject payload) {
        // All four fields are required. A missing one throws before the chat notice is queued.
        String matchId = payload.get("matchId").getAsString();
        String seed = payload.get("seed").getAsString();
        String mode = payload.get("mode").getAsString();
        String hostName = payload.get("hostName").getAsString();

        LOGGER.info("Joining co-op session with {} (seed: {})", hostName, seed);

        Minecraft.m_91087_().execute(() -> {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ != null) {
                mc.f_91074_.m_5661_(
                        Component.m_237110_("lwranked.friend.coop_joining", hostName),
                        false
                );
            }
        });
    }

    /**
     * Unknown or differently cased values map to OFFLINE instead of throwing. For example,
     * "online" becomes OFFLINE.
     */
    private static OnlineStatus parseStatus(String status) {
        try {
            return OnlineStatus.valueOf(status);
        } catch (IllegalArgumentException e) {
            return OnlineStatus.OFFLINE;
        }
    }

    /** Clear all cached data. */
    public static void clear() {
        // Only the three caches are cleared. Callbacks and deferred co-op invites are kept.
        friends.clear();
        pendingRequests.clear();
        activeInvites.clear();
    }
}
