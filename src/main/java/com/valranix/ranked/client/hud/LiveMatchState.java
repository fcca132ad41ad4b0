package com.valranix.ranked.client.hud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valranix.ranked.network.NetworkManager;
import com.valranix.ranked.replay.packet.LiveSpectateSession;
import com.mojang.logging.LogUtils;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Etat « Direct ouvert » pour chaque partie, reçu via le message
 * {@code LIVE_MATCH_STATE}.
 *
 * <p>Une partie absente de la table n'a pas de direct ouvert. Pour une partie
 * ouverte, la liste des POV ouverts peut restreindre les joueurs visibles.</p>
 */
public final class LiveMatchState {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * An entry is only ever stored with enabled true, so a missing key is the one way a match
     * reads as closed.
     */
    private static final Map<String, Entry> STATES = new ConcurrentHashMap<>();

    private LiveMatchState() {}

    /**
     * @param openedUuids UUID (en minuscules) des POV ouverts ; vide = aucune restriction.
     */
    private record Entry(boolean enabled, String enabledByName, Set<String> openedUuids) {}

    public static void init() {
        NetworkManager.on("LIVE_MATCH_STATE", LiveMatchState::handleState);
        LOGGER.info("Etat du direct : handler enregistre");
    }

    public static boolean isEnabled(String matchId) {
        Entry entry = STATES.get(matchId);
        return entry != null && entry.enabled();
    }

    public static String enabledByName(String matchId) {
        Entry entry = STATES.get(matchId);
        return entry == null ? "" : entry.enabledByName();
    }

    /**
     * Indique si le POV de {@code playerUuid} est ouvert pour cette partie,
     * évalué contre l'état le plus récent reçu.
     *
     * <p>Sans liste de POV ouverts, ou sans joueur précisé, le direct global
     * fait foi.</p>
     */
    public static boolean isPovOpen(String matchId, @Nullable String playerUuid) {
        Entry entry = STATES.get(matchId);
        if (entry == null || !entry.enabled()) return false;
        // Here enabled is already true, so an empty POV list or a null player means every POV is
        // open.
        if (entry.openedUuids().isEmpty() || playerUuid == null) return entry.enabled();
        // The player id is lowercased to match the form stored by readOpenedUuids, so mixed-case
        // UUIDs still match.
        return entry.openedUuids().contains(playerUuid.toLowerCase(Locale.ROOT));
    }

    private static void handleState(JsonObject payload) {
        String matchId = readString(payload, "matchId");
        if (matchId == null) return;
        // A missing "enabled" field counts as false, so a payload carrying only matchId closes the
        // live.
        boolean enabled = payload.has("enabled") && payload.get("enabled").getAsBoolean();
        String by = readString(payload, "enabledByName");
        String enabledBy = by == null ? "" : by;
        if (enabled) {
            STATES.put(matchId, new Entry(true, enabledBy, readOpenedUuids(payload)));
        } else {
            // Coupure du direct : on oublie l'état et on prévient la session de spectateur.
            STATES.remove(matchId);
            // This runs after the removal, so isEnabled already returns false while the session
            // reacts.
            LiveSpectateSession.onLiveClosed(matchId);
        }
    }

    /** UUID des POV ouverts, en minuscules (champ absent = vide). */
    private static Set<String> readOpenedUuids(JsonObject payload) {
        // A missing or non-array field gives an empty set, which isPovOpen reads as no
        // restriction.
        if (!payload.has("openedUuids") || !payload.get("openedUuids").isJsonArray()) return Set.of();
        JsonArray array = payload.getAsJsonArray("openedUuids");
        Set<String> uuids = new HashSet<>();
        for (JsonElement element : array) {
            // Arrays and objects are skipped. A list with only such elements ends up empty and
            // lifts the restriction.
            if (element.isJsonNull() || !element.isJsonPrimitive()){
                continue;
            }
            uuids.add(element.getAsString().toLowerCase(Locale.ROOT));

        }
        // Duplicates collapse, and the result is immutable, so an Entry cannot be changed after it
        // is stored.
        return Set.copyOf(uuids);
    }

    @Nullable
    private static String readString(JsonObject payload, String key) {
        // An explicit JSON null is treated like an absent key.
        return payload.has(key) && !payload.get(key).isJsonNull() ? payload.get(key).getAsString() : null;
    }
}
