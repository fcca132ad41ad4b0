package com.valranix.ranked.friend;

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
 * Reglages co-op cote client, persistes dans {@code config/lwranked-coop.json}.
 *
 * <ul>
 *   <li>{@link LivesMode#SHARED} (defaut) — vies partagees.</li>
 *   <li>{@link LivesMode#UNLIMITED} — vies illimitees.</li>
 * </ul>
 *
 * <p>Si le fichier est absent ou illisible, retour au defaut {@link LivesMode#SHARED}.
 */
public final class CoopSettings {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final String FILE_NAME = "lwranked-coop.json";

    public enum LivesMode {
        SHARED, UNLIMITED;

        /** Cle de traduction du libelle court du regime. */
        public String translationKey() {
            return this == UNLIMITED ? "lwranked.coop.lives.unlimited" : "lwranked.coop.lives.shared";
        }

        /** Cle de traduction du detail du regime. */
        public String detailKey() {
            return this == UNLIMITED ? "lwranked.coop.lives.unlimited_detail" : "lwranked.coop.lives.shared_detail";
        }
    }

    private static final LivesMode DEFAULT_MODE = LivesMode.SHARED;

    /**
     * Null until the first read. Once set it is never cleared, so edits made to the file during
     * the session are not picked up.
     */
    private static LivesMode cached = null;

    private CoopSettings() {}

    /** Regime de vies actif — lu depuis le disque la premiere fois, puis memorise. */
    public static LivesMode getLivesMode() {
        LivesMode mode = cached;
        if (mode != null) {
            return mode;
        }
        // read() always returns a mode, falling back to DEFAULT_MODE, so after the first call the
        // file is not read again.
        LivesMode value = read();
        cached = value;
        return value;
    }

    /** Bascule vers l'autre regime, l'enregistre et le renvoie. */
    public static LivesMode toggleLivesMode() {
        // The toggle starts from the cached mode, so the first toggle in a session may trigger a
        // disk read.
        LivesMode next = getLivesMode() == LivesMode.SHARED ? LivesMode.UNLIMITED : LivesMode.SHARED;
        setLivesMode(next);
        return next;
    }

    /** Applique le regime en memoire ET l'ecrit sur disque. */
    public static void setLivesMode(LivesMode mode) {
        // The cache is updated before the write, so a failed write still changes the mode for this
        // session.
        cached = mode;
        JsonObject data = new JsonObject();
        data.addProperty("livesMode", mode.name());
        Path file = file();
        try {
            // This is needed on the first save, when the config folder may not exist yet. It does
            // nothing if the folder already exists.
            Files.createDirectories(file.getParent());
            Files.writeString(file, data.toString(), StandardCharsets.UTF_8);
            LOGGER.info("[Coop] Regime de vies enregistre : {}", mode);
        } catch (IOException e) {
            // Non fatal : le choix reste en memoire pour la session, il ne sera
            // simplement pas memorise au prochain lancement du jeu.
            LOGGER.warn("[Coop] Regime de vies non ecrit sur disque ({}) : il vaudra {} au prochain lancement",
                    e.toString(), DEFAULT_MODE);
        }
    }

    private static LivesMode read() {
        Path file = file();
        if (!Files.isRegularFile(file)) {
            return DEFAULT_MODE;
        }
        try {
            String content = Files.readString(file, StandardCharsets.UTF_8);
            JsonObject data = JsonParser.parseString(content).getAsJsonObject();
            // A missing or JSON-null key falls back to the default without a warning. A non-object
            // file or an unknown name throws and is logged below.
            if (!data.has("livesMode") || data.get("livesMode").isJsonNull()) {
                return DEFAULT_MODE;
            }
            // valueOf is case-sensitive and matches the name() written by setLivesMode. For
            // example, "UNLIMITED" loads, while "unlimited" falls back to SHARED.
            return LivesMode.valueOf(data.get("livesMode").getAsString());
        } catch (Exception e) {
            // Fichier corrompu ou valeur inconnue : defaut silencieux + trace.
            LOGGER.warn("[Coop] Reglages illisibles, retour au regime {} : {}", DEFAULT_MODE, e.toString());
            return DEFAULT_MODE;
        }
    }

    private static Path file() {
        return Minecraft.m_91087_().f_91069_.toPath().resolve("config").resolve(FILE_NAME);
    }
}
