package com.valranix.ranked.network;

import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Code de liaison au site web, genere cote serveur a la demande du joueur.
 * Flux : le client envoie LINK_CODE_REQUEST, le serveur repond
 * LINK_CODE {code, expiresAt}. Un seul etat local suffit :
 * pas de listener, les ecrans interrogent l'etat.
 */
public final class WebLinkManager {

    private WebLinkManager() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Longueur du code. */
    public static final int CODE_LENGTH = 6;

    /** Timeout d'une demande sans reponse : au-dela, elle n'est plus consideree en attente. */
    private static final long REQUEST_TIMEOUT_MS = 10_000L;

    // Ecrits par le thread reseau, lus par le thread Minecraft
    @Nullable
    private static volatile String code = null;
    /**
     * A value of 0 means no code. getExpiresAt returns this value as is, without checking expiry.
     */
    private static volatile long expiresAt = 0L;
    /**
     * A value of 0 means no request in flight; otherwise it holds the send time in ms.
     */
    private static volatile long requestedAt = 0L;

    /**
     * Demande un nouveau code au serveur. Un code precedent est efface
     * localement en attendant la reponse.
     * @return {@code false} si le joueur n'est pas authentifie
     */
    public static boolean requestCode() {
        if (!NetworkManager.isAuthenticated()) {
            LOGGER.warn("Cannot request a web link code: not authenticated");
            return false;
        }
        // Cleared first so that getCode returns null while waiting and pending state depends only
        // on the new timestamp.
        clear();
        requestedAt = System.currentTimeMillis();
        NetworkManager.send(Protocol.LINK_CODE_REQUEST, new JsonObject());
        LOGGER.info("Web link code requested");
        return true;
    }

    /** @return le code en cours, ou {@code null} s'il n'y en a pas ou qu'il a expire */
    @Nullable
    public static String getCode() {
        // Read once into a local so a concurrent clear cannot null it between the check and the
        // return.
        String current = code;
        if (current == null) return null;
        // Compares the stored epoch in ms with the local clock, so a clock difference between
        // client and server shifts the apparent expiry.
        if (System.currentTimeMillis() >= expiresAt) {
            clear();
            return null;
        }
        return current;
    }

    /** @return l'epoch (ms) d'expiration du code, ou 0 s'il n'y en a pas */
    public static long getExpiresAt() {
        return expiresAt;
    }

    /** @return le temps restant du code en ms (0 si pas de code actif) */
    public static long getRemainingMs() {
        // getCode runs first, so an expired code gives 0 and gets cleared. The max covers the
        // moment between that check and this subtraction.
        if (getCode() == null) return 0L;
        return Math.max(0L, expiresAt - System.currentTimeMillis());
    }

    /** @return vrai si une demande a ete envoyee et n'a pas encore eu de reponse */
    public static boolean isRequestPending() {
        long started = requestedAt;
        if (started == 0L) return false;
        // After 10 s without an answer the request stops counting as pending, but requestedAt is
        // kept. A LINK_CODE that arrives later is still stored.
        if (System.currentTimeMillis() - started >= REQUEST_TIMEOUT_MS) return false;
        return true;
    }

    /** URL du site web. */
    public static String getWebSiteUrl() {
        return LWRConfig.getServerBaseUrl();
    }

    /** Efface le code et la demande en cours. */
    public static void clear() {
        code = null;
        expiresAt = 0L;
        requestedAt = 0L;
    }


    /** Recoit LINK_CODE du serveur, stockage du code et de son expiration. */
    public static void handleLinkCode(JsonObject payload) {
        if (!payload.has("code") || !payload.has("expiresAt")) {
            LOGGER.warn("Malformed LINK_CODE payload: {}", payload);
            return;
        }
        // The expiry is stored before the code, so getCode never sees the new code with the old
        // expiry of 0.
        expiresAt = payload.get("expiresAt").getAsLong();
        code = payload.get("code").getAsString();
        requestedAt = 0L;
        // Logged in whole seconds: an expiry 90_500 ms ahead logs 90.
        LOGGER.info("Web link code received (expires in {} s)",
                Math.max(0L, expiresAt - System.currentTimeMillis()) / 1000);
    }
}
