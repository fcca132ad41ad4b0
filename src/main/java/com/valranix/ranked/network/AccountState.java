package com.valranix.ranked.network;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import org.slf4j.Logger;

/**
 * Snapshot cote client de l'etat Discord du compte Minecraft connecte.
 *
 * Alimente par la requete authentifiee /auth/me.
 */
public final class AccountState {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Delai mini entre deux tentatives cote client. */
    private static final long REFRESH_COOLDOWN_MS = 15_000L;

    public enum LinkStatus { UNKNOWN, LINKED, NOT_LINKED }

    /**
     * All state is volatile because apply() runs in the REST future's callback, which may be on a
     * different thread from the one calling refresh().
     */
    private static volatile LinkStatus linkStatus = LinkStatus.UNKNOWN;
    private static volatile String discordName = "";
    private static volatile int rank = 0;

    private static volatile boolean fetching = false;
    private static volatile long lastAttemptAt = 0L;

    private AccountState() {
    }

    // ===============================
    // Etat public
    // ===============================

    public static LinkStatus getLinkStatus() {
        return linkStatus;
    }

    /** Pseudo Discord quand linkStatus == LINKED, sinon chaine vide. */
    public static String getDiscordName() {
        return discordName;
    }

    /**
     * Marque le compte comme non lie, sans attendre l'aller-retour REST. La
     * remise a zero temporelle permet une nouvelle tentative immediate.
     */
    public static void markUnlinked() {
        linkStatus = LinkStatus.NOT_LINKED;
        discordName = "";
        // Resetting the timestamp lets the next refresh() skip the cooldown. The rank is left
        // unchanged here.
        lastAttemptAt = 0L;
    }

    public static int getRank() {
        return rank;
    }

    // ===============================
    // Cycle de vie
    // ===============================

    public static void clear() {
        linkStatus = LinkStatus.UNKNOWN;
        discordName = "";
        rank = 0;
        fetching = false;
        lastAttemptAt = 0L;
    }

    /**
     * Force le prochain refresh() a interroger le serveur immediatement, en
     * contournant le cooldown.
     */
    public static void refreshNow() {
        // This still does nothing while a fetch is in flight, because refresh() returns early on
        // fetching.
        lastAttemptAt = 0L;
        refresh();
    }

    /**
     * Recupere /auth/me au plus une fois par cooldown. Sans effet si deja en
     * cours, si non authentifie, ou si une tentative recente existe.
     */
    public static void refresh() {
        if (fetching) return;
        if (!NetworkManager.isAuthenticated()) return;

        long now = System.currentTimeMillis();
        // With the 15_000 ms cooldown, an attempt at t=20_000 after one at t=10_000 is dropped.
        // One at t=25_000 goes through.
        if (now - lastAttemptAt < REFRESH_COOLDOWN_MS) return;
        // Stamped before the request is sent, so a request that fails still counts against the
        // cooldown.
        lastAttemptAt = now;
        fetching = true;

        // fetching is cleared only in apply(), which runs once the future delivers a value.
        RestClient.getAuthed("/auth/me").thenAccept(AccountState::apply);
    }

    private static void apply(JsonElement response) {
        // Cleared first so that every early return below still allows the next refresh.
        fetching = false;
        if (response == null || !response.isJsonObject()) {
            LOGGER.debug("/auth/me returned no usable payload");
            return;
        }
        JsonObject obj = response.getAsJsonObject();
        // A server error leaves the previous link status and Discord name untouched.
        if (obj.has("error")) {
            LOGGER.debug("/auth/me failed: {}", obj.get("error"));
            return;
        }

        boolean linked = obj.has("discord") && !obj.get("discord").isJsonNull();
        linkStatus = linked ? LinkStatus.LINKED : LinkStatus.NOT_LINKED;
        discordName = linked ? readDiscordName(obj.getAsJsonObject("discord")) : "";

        // An absent or null rank keeps the previous value. An unreadable one resets it to 0.
        if (obj.has("rank") && !obj.get("rank").isJsonNull()) {
            try {
                rank = obj.get("rank").getAsInt();
            } catch (RuntimeException ignored) {
                rank = 0;
            }
        }
        // Elo du serveur : resynchronise la copie locale.
        if (obj.has("elo") && !obj.get("elo").isJsonNull()) {
            try {
                NetworkManager.updateSelfElo(obj.get("elo").getAsInt());
            } catch (RuntimeException ignored) {
                LOGGER.debug("Elo illisible dans /auth/me : {}", obj.get("elo"));
            }
        }
        LOGGER.info("Account state refreshed: link={} rank={}", linkStatus, rank);
    }

    /** Extrait le pseudo depuis le champ "username" de l'objet Discord. */
    private static String readDiscordName(JsonObject discord) {
        try {
            if (!discord.has("username") || discord.get("username").isJsonNull()) return "";
            return discord.get("username").getAsString();
        } catch (RuntimeException e) {
            LOGGER.debug("Pseudo Discord illisible dans /auth/me");
            return "";
        }
    }
}
