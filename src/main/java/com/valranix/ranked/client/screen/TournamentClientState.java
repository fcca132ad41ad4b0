/*
 * Holds client state for the one tournament being viewed: its id, parsed TournamentInfo, bracket
 * nodes and a uuid-to-name cache. setCurrentTournament selects the tournament. Pushed updates and
 * REST responses are parsed from Gson objects, and any payload whose tournamentId differs from the
 * current id is dropped, so the id must be set before updates arrive. Fields are static; info and
 * bracket are replaced whole, and bracket lists are wrapped as unmodifiable, so readers see a
 * complete list, never a half-filled one. Exceptions in the handlers are caught and logged rather
 * than thrown, though a payload can leave a partial update.
 */
package com.valranix.ranked.client.screen;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import org.slf4j.Logger;

public final class TournamentClientState {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Gates every update. While null, all three handlers ignore their payloads.
     */
    @Nullable
    private static volatile String currentTournamentId = null;

    @Nullable
    private static volatile TournamentInfo currentInfo = null;

    /**
     * Never null; starts as, and resets to, the empty list, and is only ever replaced as a whole.
     */
    private static volatile List<BracketNode> bracketNodes = Collections.emptyList();

    /**
     * Survives tournament switches; only clear() empties it, so names learned earlier keep
     * resolving.
     */
    private static final Map<String, String> playerNames = new ConcurrentHashMap<>();

    private TournamentClientState() {}

    public static void setCurrentTournament(@Nullable String tournamentId) {
        // A null or different id drops info and bracket; setting the same id again keeps them. The
        // name cache is left alone in both cases.
        if (tournamentId == null || !tournamentId.equals(currentTournamentId)) {
            currentInfo = null;
            bracketNodes = Collections.emptyList();
        }
        currentTournamentId = tournamentId;
    }

    @Nullable
    public static String getCurrentTournamentId() {
        return currentTournamentId;
    }

    @Nullable
    public static TournamentInfo getCurrentInfo() {
        return currentInfo;
    }

    /**
     * Returns the shared list itself; it cannot be modified, and a later update swaps in a new
     * list rather than changing this one.
     */
    public static List<BracketNode> getBracketNodes() {
        return bracketNodes;
    }

    public static String getPlayerName(String uuid) {
        // Null gives "???". An unknown uuid falls back to its first 8 characters, for example
        // "1a2b3c4d-..." shows "1a2b3c4d"; ids of 8 characters or fewer are returned whole.
        if (uuid == null) return "???";
        String name = playerNames.get(uuid);
        if (name != null) return name;
        return uuid.length() > 8 ? uuid.substring(0, 8) : uuid;
    }

    public static void registerPlayer(String uuid, String name) {
        // A null uuid or name is ignored; a repeat uuid overwrites the stored name.
        if (uuid != null && name != null) {
            playerNames.put(uuid, name);
        }
    }

    public static void clear() {
        currentTournamentId = null;
        currentInfo = null;
        bracketNodes = Collections.emptyList();
        playerNames.clear();
    }

    private static boolean readLiveSpectate(JsonObject obj) {
        // A top-level flag wins over options.liveSpectate. A top-level JSON null falls through to
        // options, and missing both gives false.
        if (obj.has("liveSpectate") && !obj.get("liveSpectate").isJsonNull()) {
            return obj.get("liveSpectate").getAsBoolean();
        }
        if (obj.has("options") && obj.get("options").isJsonObject()) {
            JsonObject options = obj.getAsJsonObject("options");
            return options.has("liveSpectate")
                    && !options.get("liveSpectate").isJsonNull()
                    && options.get("liveSpectate").getAsBoolean();
        }
        return false;
    }

    public static void handleTournamentUpdate(JsonObject payload) {
        try {
            String id = payload.has("tournamentId") ? payload.get("tournamentId").getAsString() : null;
            if (id == null) {
                LOGGER.warn("TOURNAMENT_UPDATE missing tournamentId");
                return;
            }
            // Updates for any other tournament are dropped, so stale pushes cannot overwrite the
            // selected one.
            if (currentTournamentId == null || !currentTournamentId.equals(id)) {
                LOGGER.debug("Ignoring TOURNAMENT_UPDATE for {}, current is {}", id, currentTournamentId);
                return;
            }

            // Replaces info wholesale. If parsing fails, parseTournamentInfo returns null and that
            // null is stored.
            currentInfo = parseTournamentInfo(payload);
            LOGGER.debug("Updated tournament info: {}", currentInfo);

            if (payload.has("players") && payload.get("players").isJsonArray()) {
                registerPlayersFrom(payload.getAsJsonArray("players"));
            }
        } catch (Exception e) {
            LOGGER.error("Error handling TOURNAMENT_UPDATE: {}", e.getMessage());
        }
    }

    public static void handleBracketUpdate(JsonObject payload) {
        try {
            String id = payload.has("tournamentId") ? payload.get("tournamentId").getAsString() : null;
            if (id == null) {
                LOGGER.warn("BRACKET_UPDATE missing tournamentId");
                return;
            }
            if (currentTournamentId == null || !currentTournamentId.equals(id)) {
                LOGGER.debug("Ignoring BRACKET_UPDATE for {}, current is {}", id, currentTournamentId);
                return;
            }

            // A missing or non-array "nodes" leaves the bracket untouched, while an empty array
            // clears it. Non-object elements and nodes that fail to parse are skipped.
            if (payload.has("nodes") && payload.get("nodes").isJsonArray()) {
                List<BracketNode> newNodes = new ArrayList<>();
                JsonArray nodesArray = payload.getAsJsonArray("nodes");
                for (JsonElement elem : nodesArray) {
                    if (elem.isJsonObject()) {
                        BracketNode node = parseBracketNode(elem.getAsJsonObject());
                        if (node != null) newNodes.add(node);
                    }
                }
                bracketNodes = Collections.unmodifiableList(newNodes);
                LOGGER.debug("Updated bracket with {} nodes", newNodes.size());
            }
        } catch (Exception e) {
            LOGGER.error("Error handling BRACKET_UPDATE: {}", e.getMessage());
        }
    }

    public static void updateFromRestResponse(JsonObject response) {
        try {
            // Response shape: { "tournament": {...}, "bracket": [...], "participants": [...] }
            // Extract info from the nested "tournament" object
            JsonObject tournament = response.has("tournament") && response.get("tournament").isJsonObject()
                    ? response.getAsJsonObject("tournament") : response;

            // Reads the nested "tournament" object when present, else the response itself. A
            // response without an id is dropped silently, unlike the push handlers, which log a
            // warning.
            if (!tournament.has("tournamentId")) {
                return;
            }
            String id = tournament.get("tournamentId").getAsString();
            if (currentTournamentId == null || !currentTournamentId.equals(id)) {
                return;
            }
            // Info is stored before names and bracket, so a later exception leaves the new info
            // with the old bracket.
            currentInfo = parseTournamentInfo(tournament);

            // Register player names from participants array
            if (response.has("participants") && response.get("participants").isJsonArray()) {
                registerPlayersFrom(response.getAsJsonArray("participants"));
            }

            // Each slot both yields a node and registers its players. Names are registered even
            // when that slot's node fails to parse.
            if (response.has("bracket") && response.get("bracket").isJsonArray()) {
                List<BracketNode> newNodes = new ArrayList<>();
                for (JsonElement elem : response.getAsJsonArray("bracket")) {
                    if (elem.isJsonObject()) {
                        JsonObject slot = elem.getAsJsonObject();
                        // Parse the node itself
                        BracketNode node = parseBracketNode(slot);
                        if (node != null) newNodes.add(node);
                        // Register player names from the slot's players array
                        if (slot.has("players") && slot.get("players").isJsonArray()) {
                            registerPlayersFrom(slot.getAsJsonArray("players"));
                        }
                    }
                }
                bracketNodes = Collections.unmodifiableList(newNodes);
            }
        } catch (Exception e) {
            LOGGER.error("Error updating from REST response: {}", e.getMessage());
        }
    }

    /**
     * Registers player names from an array of player JSON objects.
     * Handles { "uuid": "...", "name": "..." } format.
     */
    private static void registerPlayersFrom(JsonArray array) {
        for (JsonElement elem : array) {
            if (!elem.isJsonObject()) continue;
            JsonObject player = elem.getAsJsonObject();
            // Missing or JSON-null fields become null, and registerPlayer then skips the entry.
            String uuid = player.has("uuid") && !player.get("uuid").isJsonNull()
                    ? player.get("uuid").getAsString() : null;
            String name = player.has("name") && !player.get("name").isJsonNull()
                    ? player.get("name").getAsString() : null;
            registerPlayer(uuid, name);
        }
    }

    @Nullable
    private static TournamentInfo parseTournamentInfo(JsonObject obj) {
        try {
            TournamentInfo info = new TournamentInfo();
            // Defaults differ from the class's own: a missing name becomes "Unknown", not "".
            // State prefers "state", then "status", then REGISTRATION.
            info.tournamentId = obj.has("tournamentId") ? obj.get("tournamentId").getAsString() : "";
            info.name = obj.has("name") ? obj.get("name").getAsString() : "Unknown";
            // Accept either "state" or "status"
            info.state = obj.has("state") ? obj.get("state").getAsString()
                    : (obj.has("status") ? obj.get("status").getAsString() : "REGISTRATION");
            info.playerCount = obj.has("playerCount") ? obj.get("playerCount").getAsInt() : 0;
            info.maxPlayers = obj.has("maxPlayers") ? obj.get("maxPlayers").getAsInt() : 0;
            info.currentRound = obj.has("currentRound") ? obj.get("currentRound").getAsInt() : 0;
            info.totalRounds = obj.has("totalRounds") ? obj.get("totalRounds").getAsInt() : 0;
            // Absent means public.
            info.isPrivate = obj.has("isPrivate") && obj.get("isPrivate").getAsBoolean();
            info.liveSpectate = readLiveSpectate(obj);
            return info;
        } catch (Exception e) {
            LOGGER.error("Error parsing TournamentInfo: {}", e.getMessage());
            return null;
        }
    }

    @Nullable
    private static BracketNode parseBracketNode(JsonObject obj) {
        try {
            BracketNode node = new BracketNode();
            node.round = obj.has("round") ? obj.get("round").getAsInt() : 0;
            node.position = obj.has("position") ? obj.get("position").getAsInt() : 0;
            node.winnerUuid = obj.has("winnerUuid") && !obj.get("winnerUuid").isJsonNull()
                    ? obj.get("winnerUuid").getAsString() : null;
            node.matchId = obj.has("matchId") && !obj.get("matchId").isJsonNull()
                    ? obj.get("matchId").getAsString() : null;
            // A missing or null expiredAt becomes 0, which isAwaitingRuling treats as not expired.
            node.expiredAt = obj.has("expiredAt") && !obj.get("expiredAt").isJsonNull()
                    ? obj.get("expiredAt").getAsLong() : 0;

            // playerUuids is a JSON array [player1, player2]
            // JsonElement elements can be null (JSON null), so check before getAsString()
            if (obj.has("playerUuids") && obj.get("playerUuids").isJsonArray()) {
                JsonArray uuids = obj.getAsJsonArray("playerUuids");
                // Short arrays and JSON-null entries leave slots null, and elements past the
                // second are ignored. Example: ["a"] gives playerUuid1 "a" and playerUuid2 null. A
                // missing playerUuids leaves both null.
                node.playerUuid1 = uuids.size() > 0 && !uuids.get(0).isJsonNull() ? uuids.get(0).getAsString() : null;
                node.playerUuid2 = uuids.size() > 1 && !uuids.get(1).isJsonNull() ? uuids.get(1).getAsString() : null;
            }

            return node;
        } catch (Exception e) {
            LOGGER.error("Error parsing BracketNode: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Mutable holder filled by parseTournamentInfo; each update stores a fresh instance rather
     * than editing the current one.
     */
    public static class TournamentInfo {
        public String tournamentId = "";
        public String name = "";
        public String state = "REGISTRATION";
        public int playerCount = 0;
        public int maxPlayers = 0;
        public int currentRound = 0;
        public int totalRounds = 0;
        public boolean isPrivate = false;
        public boolean liveSpectate = false;

        @Override
        public String toString() {
            // Example output: TournamentInfo{Cup, RUNNING, 6/8}.
            return "TournamentInfo{" + name + ", " + state + ", " + playerCount + "/" + maxPlayers + "}";
        }
    }

    public static class BracketNode {
        public int round = 0;
        public int position = 0;
        @Nullable public String playerUuid1 = null;
        @Nullable public String playerUuid2 = null;
        @Nullable public String winnerUuid = null;
        @Nullable public String matchId = null;
        public long expiredAt = 0;

        public boolean isAwaitingRuling() {
            // True only for a node with a positive expiry timestamp and no winner. For example,
            // expiredAt 0 is never awaiting a ruling.
            return expiredAt > 0 && !hasWinner();
        }

        public boolean hasWinner() {
            // An empty winnerUuid counts as no winner.
            return winnerUuid != null && !winnerUuid.isEmpty();
        }

        public boolean isPlayer1Winner() {
            // False when the winner is unset, or when the slot is empty while a winner is set,
            // since equals(null) is false. isPlayer2Winner follows the same rule.
            return winnerUuid != null && winnerUuid.equals(playerUuid1);
        }

        public boolean isPlayer2Winner() {
            return winnerUuid != null && winnerUuid.equals(playerUuid2);
        }
    }
}
