package com.valranix.ranked.consent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;

/**
 * Consentement a l'enregistrement des matchs, persiste dans {@code config/lwranked-consent.json}.
 *
 * <p>Tant qu'il n'est pas donne, l'ecran de consentement remplace l'ecran-titre. Un fichier absent
 * ou illisible vaut refus : l'ecran sera redemande.
 */
public final class ReplayConsent {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final String FILE_NAME = "lwranked-consent.json";

    /**
     * Null until the first read. Once accepted, the value stays true for the session even if the
     * file cannot be written.
     */
    private static volatile Boolean cached = null;

    private ReplayConsent() {}

    /** Vrai si le joueur a deja accepte, lors de cette session ou d'une precedente. */
    public static boolean isAccepted() {
        Boolean value = cached;
        if (value != null) {
            return value;
        }
        boolean read = read();
        cached = read;
        return read;
    }

    /** Memorise l'acceptation en memoire ET sur disque. */
    public static void accept() {
        // The cache is set before the write, so a failed write still lets the player in for this
        // session.
        cached = Boolean.TRUE;
        JsonObject data = new JsonObject();
        data.addProperty("accepted", true);
        Path file = file();
        try {
            // The config folder may not exist yet on a first start.
            Files.createDirectories(file.getParent());
            Files.writeString(file, data.toString(), StandardCharsets.UTF_8);
            LOGGER.info("Consentement a l'enregistrement accepte");
        } catch (IOException e) {
            // Non fatal : l'acceptation vaut pour la session, l'ecran reviendra au prochain lancement.
            LOGGER.warn("Consentement non ecrit sur disque ({}) : il sera redemande au prochain lancement",
                    e.toString());
        }
    }

    private static boolean read() {
        Path file = file();
        if (!Files.isRegularFile(file)) {
            return false;
        }
        try {
            JsonObject data = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            // Only an explicit true counts. A missing or JSON-null key is a refusal.
            return data.has("accepted") && !data.get("accepted").isJsonNull()
                    && data.get("accepted").getAsBoolean();
        } catch (Exception e) {
            // Fichier corrompu : on redemande plutot que de supposer un accord.
            LOGGER.warn("Consentement illisible, il sera redemande : {}", e.toString());
            return false;
        }
    }

    private static Path file() {
        return Minecraft.m_91087_().f_91069_.toPath().resolve("config").resolve(FILE_NAME);
    }
}
