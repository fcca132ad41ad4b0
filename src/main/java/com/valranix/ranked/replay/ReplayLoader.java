package com.valranix.ranked.replay;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valranix.ranked.network.NetworkManager;
import com.valranix.ranked.network.RestClient;
import com.valranix.ranked.recording.ReplayEvent;
import com.mojang.logging.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Télécharge un replay depuis l'API, le transforme en événements rejouables et
 * en construit l'index ({@link ReplayData}).
 *
 *  1. GET /replays/{matchId}                      → métadonnées (joueurs, perPlayer, formatVersion)
 *  2. GET /replays/{matchId}/download?player=N    → tableau de chunks `base64(gzip(json))`
 *  3. GET /matches/{matchId}                      → seed de repli si les données n'en portent pas
 *  4. le même téléchargement pour l'adversaire ; son échec n'est pas fatal.
 *
 * Les rappels de phase sont déclenchés sur les threads des CompletableFuture :
 * à l'appelant de remonter sur le client.
 */
public final class ReplayLoader {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new Gson();

    /** Garde-fou : refuse de décompresser un chunk au-delà de 64 Mio. */
    private static final int MAX_DECOMPRESSED_BYTES = 64 * 1024 * 1024;

    private static final int GZIP_BUFFER = 16 * 1024;

    /** Étapes observables du téléchargement, pour le rappel de progression. */
    public enum Phase { METADATA, SEED, DOWNLOAD, DECODE, INDEX }

    /** Résultat prêt à être monté dans le monde. */
    public record Loaded(
            ReplayData data,
            long seed,
            boolean seedFromMeta,
            String playerName,
            String playerUuid,
            String opponentName,
            int formatVersion,
            // Données de l'adversaire, null si son téléchargement a échoué.
            @Nullable ReplayData opponentData,
            String opponentUuid) {}

    /** Échec maîtrisé, avec un message exploitable pour l'écran de préparation. */
    public static final class ReplayLoadException extends RuntimeException {
        public ReplayLoadException(String message) {
            super(message);
        }
    }

    private ReplayLoader() {}

    /**
     * Lance le téléchargement complet. {@code onPhase} (nullable) est appelé au fil
     * de l'avancement.
     *
     * @param playerSlot côté joué (1 = joueur 1, 2 = joueur 2) ; l'adversaire est
     *                   l'autre côté
     */
    public static CompletableFuture<Loaded> load(String matchId, int playerSlot, @Nullable Consumer<Phase> onPhase) {
        if (playerSlot != 1 && playerSlot != 2) {
            return CompletableFuture.failedFuture(
                    new ReplayLoadException("Cote de replay invalide : " + playerSlot));
        }

        notify(onPhase, Phase.METADATA);
        return fetch("/replays/" + matchId).thenCompose(metaJson -> {
            JsonObject meta = requireObject(metaJson, "metadonnees du replay");
            // A missing formatVersion is taken as 1.
            int formatVersion = meta.has("formatVersion") ? meta.get("formatVersion").getAsInt() : 1;
            Names names = readNames(meta, playerSlot);
            // Checked before the download so that an empty side fails with the player's name
            // instead of the generic empty-replay error.
            ensureSideHasData(meta, playerSlot, names.player());

            notify(onPhase, Phase.DOWNLOAD);
            return fetch("/replays/" + matchId + "/download?player=" + playerSlot).thenApply(blob -> {
                notify(onPhase, Phase.DECODE);
                List<ReplayEvent> events = decode(blob);
                notify(onPhase, Phase.INDEX);
                ReplayData data = ReplayData.index(events);
                return new Decoded(data, names, formatVersion);
            });
        }).thenCompose(decoded -> resolveSeed(matchId, decoded.data(), onPhase).thenCompose(seedInfo ->
                loadOpponent(matchId, playerSlot).thenApply(opponentData ->
                        new Loaded(decoded.data(), seedInfo.value(), seedInfo.fromMeta(),
                                decoded.names().player(), decoded.names().playerUuid(),
                                decoded.names().opponent(), decoded.formatVersion(), opponentData,
                                decoded.names().opponentUuid()))));
    }

    /**
     * Télécharge et indexe le replay du côté adverse. Son échec n'est jamais fatal :
     * le résultat est alors null.
     */
    private static CompletableFuture<ReplayData> loadOpponent(String matchId, int playerSlot) {
        // playerSlot is already restricted to 1 or 2 in load, so the other side is always the
        // flip.
        int opponentSlot = playerSlot == 1 ? 2 : 1;
        return fetch("/replays/" + matchId + "/download?player=" + opponentSlot)
                .thenApply(blob -> ReplayData.index(decode(blob)))
                .handle((data, err) -> {
                    if (err != null) {
                        LOGGER.info("Replay de l'adversaire indisponible (cote {}) : {}",
                                opponentSlot, err.getMessage());
                        return null;
                    }
                    return data;
                });
    }

    /** Noms et UUID du joueur suivi et de son adversaire. */
    private record Names(String player, String playerUuid, String opponent, String opponentUuid) {}

    /** Résultat de la phase INDEX, avant la recherche de la seed. */
    private record Decoded(ReplayData data, Names names, int formatVersion) {}

    private record Seed(long value, boolean fromMeta) {}

    private static Names readNames(JsonObject meta, int playerSlot) {
        String p1 = "Joueur 1";
        String p2 = "Joueur 2";
        String uuid1 = "";
        String uuid2 = "";

        if (meta.has("players") && meta.get("players").isJsonObject()) {
            JsonObject players = meta.getAsJsonObject("players");
            p1 = field(players, "p1", "name", p1);
            p2 = field(players, "p2", "name", p2);
            uuid1 = field(players, "p1", "uuid", uuid1);
            uuid2 = field(players, "p2", "uuid", uuid2);
        }
        // The order is swapped so that "player" always means the requested slot. With slot 2,
        // player is p2 and opponent is p1. Missing names fall back to the defaults above, and
        // missing UUIDs to empty strings.
        return playerSlot == 1 ? new Names(p1, uuid1, p2, uuid2) : new Names(p2, uuid2, p1, uuid1);
    }

    private static String field(JsonObject players, String side, String key, String fallback) {
        if (!players.has(side) || !players.get(side).isJsonObject()) return fallback;
        JsonObject entry = players.getAsJsonObject(side);
        // A JSON null value counts as absent and returns the fallback.
        return entry.has(key) && !entry.get(key).isJsonNull() ? entry.get(key).getAsString() : fallback;
    }

    /** Échoue tôt si les métadonnées annoncent zéro événement pour le côté demandé. */
    private static void ensureSideHasData(JsonObject meta, int playerSlot, String playerName) {
        if (!meta.has("perPlayer") || !meta.get("perPlayer").isJsonObject()) return;
        JsonObject perPlayer = meta.getAsJsonObject("perPlayer");
        String side = playerSlot == 1 ? "p1" : "p2";
        if (!perPlayer.has(side)) return;
        JsonElement sideData = perPlayer.get(side);
        if (!sideData.isJsonObject()) return;

        JsonObject info = sideData.getAsJsonObject();
        // A missing eventCount becomes -1, so only an explicit zero fails.
        int eventCount = info.has("eventCount") ? info.get("eventCount").getAsInt() : -1;
        if (eventCount == 0) {
            throw new ReplayLoadException("Aucun enregistrement pour " + playerName);
        }
    }

    /** Seed du monde : celle des données du replay, sinon celle du détail du match. */
    private static CompletableFuture<Seed> resolveSeed(String matchId, ReplayData data,
                                                       @Nullable Consumer<Phase> onPhase) {
        Long metaSeed = data.meta().seed;
        if (metaSeed != null) {
            return CompletableFuture.completedFuture(new Seed(metaSeed, true));
        }
        // SEED is reported only when the match detail has to be fetched.
        notify(onPhase, Phase.SEED);
        return fetch("/matches/" + matchId).thenApply(matchJson -> {
            JsonObject obj = requireObject(matchJson, "detail du match");
            if (!obj.has("seed") || obj.get("seed").isJsonNull()) {
                throw new ReplayLoadException("Seed indisponible : le monde de ce replay ne peut pas etre regenere");
            }
            try {
                // The value is read as text before parsing, so both a JSON number and a quoted
                // string are accepted.
                return new Seed(Long.parseLong(obj.get("seed").getAsString()), false);
            } catch (NumberFormatException e) {
                throw new ReplayLoadException("Seed illisible renvoyee par le serveur");
            }
        });
    }

    // Décodage -------------------------------------------------

    /** Décode le téléchargement : tableau JSON de chunks `base64(gzip)`. */
    private static List<ReplayEvent> decode(JsonElement blob) {
        if (!blob.isJsonArray()) {
            if (blob.isJsonObject()) {
                // An object here is an error body. Its message or error field is shown when
                // present.
                throw new ReplayLoadException(errorMessage(blob.getAsJsonObject(),
                        "Reponse inattendue du serveur"));
            }
            throw new ReplayLoadException("Reponse inattendue du serveur (replay non tableau)");
        }

        JsonArray chunks = blob.getAsJsonArray();
        List<ReplayEvent> events = new ArrayList<>();
        // Bad chunks are skipped and counted. The load fails only when no event survives across
        // all chunks.
        int failed = 0;

        for (JsonElement chunkEl : chunks) {
            if (!chunkEl.isJsonPrimitive()) {
                // Seuls les chunks sous forme de chaîne sont lus.
                failed++;
                continue;
            }
            try {
                byte[] gzipped = Base64.getDecoder().decode(chunkEl.getAsString());
                String json = gunzip(gzipped);
                // Each chunk holds a JSON array of events. A null array or null entries are
                // dropped.
                ReplayEvent[] parsed = GSON.fromJson(json, ReplayEvent[].class);
                if (parsed != null) {
                    for (ReplayEvent event : parsed) {
                        if (event != null) events.add(event);
                    }
                }
            } catch (Exception e) {
                failed++;
                LOGGER.warn("Chunk de replay illisible, ignore : {}", e.getMessage());
            }
        }
        if (failed > 0) {
            LOGGER.warn("{}/{} chunk(s) de replay illisibles", failed, chunks.size());
        }
        if (events.isEmpty()) {
            throw new ReplayLoadException("Replay vide ou illisible");
        }
        return events;
    }

    private static String gunzip(byte[] gzipped) throws IOException {
        // The buffer starts at four times the compressed size to limit regrowth copies.
        ByteArrayOutputStream out = new ByteArrayOutputStream(gzipped.length * 4);
        byte[] buffer = new byte[GZIP_BUFFER];
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(gzipped))) {
            int read;
            // read returns -1 at end of stream. With a non-empty buffer it never returns 0.
            while ((read = in.read(buffer)) > 0) {
                // Checked before writing, so the output never exceeds the cap. For example, with
                // 64 MiB minus 1 KiB already written, a 16 KiB read fails the chunk.
                if (out.size() + read > MAX_DECOMPRESSED_BYTES) {
                    throw new IOException("Chunk decompresse au-dela du plafond de securite");
                }
                out.write(buffer, 0, read);
            }
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    // API --------------------------------------------------------------------

    /** GET authentifié si un jeton est disponible, sinon public. */
    private static CompletableFuture<JsonElement> fetch(String endpoint) {
        String token = NetworkManager.getAuthToken();
        CompletableFuture<JsonElement> request = token != null && !token.isEmpty()
                ? RestClient.getAuthed(endpoint)
                : RestClient.get(endpoint);
        return request.thenApply(json -> {
            if (json.isJsonObject()) {
                JsonObject obj = json.getAsJsonObject();
                // A body carrying matchId is treated as a normal payload, even when it also has an
                // error field.
                if (obj.has("error") && !obj.has("matchId")) {
                    // Wrapped in CompletionException so that callers find the ReplayLoadException
                    // as the cause.
                    throw new CompletionException(new ReplayLoadException(
                            errorMessage(obj, "Requete refusee")));
                }
            }
            return json;
        });
    }

    private static JsonObject requireObject(JsonElement json, String what) {
        if (!json.isJsonObject()) {
            throw new ReplayLoadException("Reponse inattendue du serveur (" + what + ")");
        }
        return json.getAsJsonObject();
    }

    private static String errorMessage(JsonObject obj, String fallback) {
        // message takes precedence over error. A JSON null in either field is skipped.
        if (obj.has("message") && !obj.get("message").isJsonNull()) return obj.get("message").getAsString();
        if (obj.has("error") && !obj.get("error").isJsonNull()) return obj.get("error").getAsString();
        return fallback;
    }

    /** Un rappel de progression en erreur n'interrompt pas le chargement. */
    private static void notify(@Nullable Consumer<Phase> onPhase, Phase phase) {
        // Exceptions from the callback are logged at debug level and swallowed, so a failing
        // progress display cannot abort the load.
        if (onPhase == null) return;
        try {
            onPhase.accept(phase);
        } catch (Exception e) {
            LOGGER.debug("Rappel de progression en erreur : {}", e.getMessage());
        }
    }
}
