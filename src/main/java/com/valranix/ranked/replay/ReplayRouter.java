package com.valranix.ranked.replay;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valranix.ranked.network.NetworkManager;
import com.valranix.ranked.network.RestClient;
import com.valranix.ranked.replay.packet.PacketReplaySession;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;

/**
 * Sélecteur de format de lecture, d'après {@code formatVersion} des métadonnées
 * (1 si absent) :
 *
 *  - {@code formatVersion >= 5} : {@link PacketReplaySession}.
 *  - sinon : ancienne visionneuse, {@link ReplaySession}.
 */
public final class ReplayRouter {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Récupération des métadonnées en cours (avant tout chargement). */
    private static volatile boolean resolving = false;
    /** Raison d'un échec d'aiguillage (métadonnées illisibles). */
    @Nullable
    private static volatile String routeError = null;
    private static volatile boolean packetMode = false;
    /**
     * Numéro de tentative, relevé par chaque start et cancel : la réponse tardive d'une tentative
     * plus ancienne est ignorée.
     */
    private static volatile int attempt = 0;

    private ReplayRouter() {}

    /**
     * Aiguille la lecture vers la bonne visionneuse. Non bloquant : la détection
     * passe par GET /replays/{matchId}.
     *
     * @param slot côté joué (1 = joueur 1, 2 = joueur 2)
     */
    public static void start(String matchId, int slot) {
        // This is also true while metadata is being fetched, so a second start is rejected until
        // the first one settles.
        if (isBusy()) {
            LOGGER.warn("Une session de replay est deja en cours");
            return;
        }
        // The flags are reset before the request so that the status reflects only this attempt.
        resolving = true;
        routeError = null;
        packetMode = false;
        int current = ++attempt;

        fetchMetadata("/replays/" + matchId).whenComplete((meta, error) -> {
            Minecraft mc = Minecraft.m_91087_();
            if (mc == null) return;
            // The result is applied on the client thread through execute. The future's own thread
            // never touches the flags' consumers or the sessions.
            mc.execute(() -> {
                // Cancelled, or replaced by a newer start, while the request was in flight.
                if (current != attempt) return;
                resolving = false;
                if (error != null) {
                    routeError = describe(error);
                    LOGGER.warn("Metadonnees du replay {} indisponibles : {}", matchId, routeError);
                    return;
                }
                // A missing formatVersion means 1, which selects the older viewer.
                int version = meta.has("formatVersion") ? meta.get("formatVersion").getAsInt() : 1;
                if (version >= 5) {
                    packetMode = true;
                    PacketReplaySession.start(matchId, slot, meta);
                } else {
                    LOGGER.info("Replay {} au format v{} : ancienne visionneuse", matchId, version);
                    packetMode = false;
                    ReplaySession.start(matchId, slot);
                }
            });
        });
    }

    /** À appeler une fois par tick client ; fait avancer les deux visionneuses. */
    public static void tick() {
        // Both viewers are ticked whichever mode is active.
        PacketReplaySession.tick();
        ReplaySession.tick();
    }

    /** Métadonnées en cours de lecture, ou une des deux visionneuses occupée. */
    public static boolean isBusy() {
        return resolving || PacketReplaySession.isBusy() || ReplaySession.isBusy();
    }

    public static boolean isActive() {
        return PacketReplaySession.isActive() || ReplaySession.isActive();
    }

    public static boolean isPacketMode() {
        return packetMode;
    }

    /** Abandonne l'aiguillage et annule les deux visionneuses. */
    public static void cancel() {
        attempt++;
        resolving = false;
        routeError = null;
        PacketReplaySession.cancel();
        ReplaySession.cancel();
    }

    /** Arrête les deux visionneuses. */
    public static void stop() {
        PacketReplaySession.stop();
        ReplaySession.stop();
    }

    /** Échec de l'aiguillage ou d'une des deux visionneuses. */
    public static boolean hasFailed() {
        return routeError != null
                || PacketReplaySession.getState() == PacketReplaySession.State.ERROR
                || ReplaySession.getState() == ReplaySession.State.ERROR;
    }

    public static String getStatusLine() {
        // Read once into a local so that a concurrent reset cannot clear it between the check and
        // the return.
        String error = routeError;
        if (error != null) return error;
        if (resolving) return "Lecture des metadonnees...";
        if (PacketReplaySession.isBusy()) return PacketReplaySession.getStatusLine();
        return ReplaySession.getStatusLine();
    }

    // ---------------------------------------------------------------------
    //  Récupération des métadonnées : authentifiée si un jeton est
    //  disponible, sinon publique.
    // ---------------------------------------------------------------------

    private static CompletableFuture<JsonObject> fetchMetadata(String endpoint) {
        String token = NetworkManager.getAuthToken();
        CompletableFuture<JsonElement> request = token != null && !token.isEmpty()
                ? RestClient.getAuthed(endpoint)
                : RestClient.get(endpoint);
        return request.thenApply(json -> {
            if (!json.isJsonObject()) {
                throw new CompletionException(new IOException("Reponse inattendue du serveur"));
            }
            JsonObject obj = json.getAsJsonObject();
            // Same rule as the loader: a body with matchId is accepted despite an error field.
            if (obj.has("error") && !obj.has("matchId")) {
                String message = obj.has("message") ? obj.get("message").getAsString()
                        : obj.get("error").getAsString();
                throw new CompletionException(new IOException(message));
            }
            return obj;
        });
    }

    private static String describe(Throwable error) {
        Throwable root = error;
        while (root instanceof CompletionException && root.getCause() != null) root = root.getCause();
        String message = root.getMessage();
        return message != null && !message.isEmpty() ? message : root.getClass().getSimpleName();
    }
}
