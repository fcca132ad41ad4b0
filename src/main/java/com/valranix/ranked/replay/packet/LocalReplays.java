package com.valranix.ranked.replay.packet;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valranix.ranked.replay.format.LwrReplayFormat;
import com.mojang.logging.LogUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;

/** Enregistrements .lwr deja presents dans le dossier du jeu, pour le menu des replays locaux. */
public final class LocalReplays {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Extension des replays. */
    public static final String EXTENSION = ".lwr";

    /** Entree de menu : tout ce qu'il faut pour lister sans relire le fichier. */
    public record Entry(
            Path file,
            @Nullable String matchId,
            String playerName,
            String playerUuid,
            @Nullable Path selfFile,
            long sizeBytes
    ) {}

    private LocalReplays() {}

    /** Dossier des replays locaux ; cree au besoin. */
    public static Path directory() {
        // The directory is created on every call. A failure is only logged and the path is still
        // returned, so a later Files.list failure makes list() return an empty list.
        Path dir = Minecraft.m_91087_().f_91069_.toPath().resolve("lwranked").resolve("replays");
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            LOGGER.warn("Dossier de replays locaux indisponible : {}", e.getMessage());
        }
        return dir;
    }

    /** Dossier de cache des replays, separe de {@link #directory()} ; cree au besoin. */
    public static Path cacheDirectory() {
        Path dir = Minecraft.m_91087_().f_91069_.toPath().resolve("lwranked").resolve("cache");
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            LOGGER.warn("Dossier de cache des replays indisponible : {}", e.getMessage());
        }
        return dir;
    }

    /**
     * Les fichiers .lwr du dossier, les plus recents d'abord. Les fichiers illisibles sont omis.
     * Les compagnons {@code -self} ne sont pas des entrees : ils sont rattaches a leur replay.
     */
    public static List<Entry> list() {
        Path dir = directory();
        List<Entry> entries = new ArrayList<>();
        try (Stream<Path> stream = Files.list(dir)) {
            // A file whose date cannot be read counts as 0 and, once reversed, sorts last.
            List<Path> files = stream
                    .filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(EXTENSION))
                    .sorted(Comparator.comparing(LocalReplays::lastModified).reversed())
                    .toList();
            for (Path file : files) {
                String name = file.getFileName().toString();
                // The "-self" test is case-insensitive and matches anywhere in the name. These
                // files stay in files so describe can find them as companions.
                if (name.toLowerCase(Locale.ROOT).contains("-self")) continue;
                Entry entry = describe(file, files);
                if (entry != null) entries.add(entry);
            }
        } catch (IOException e) {
            LOGGER.warn("Lecture du dossier de replays locaux impossible : {}", e.getMessage());
        }
        return entries;
    }

    private static long lastModified(Path file) {
        try {
            return Files.getLastModifiedTime(file).toMillis();
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Lit l'en-tete JSON pour extraire matchId, playerName, playerUuid et retrouver le compagnon
     * {@code -self}. La suite du flux n'est pas decodee.
     */
    private static @Nullable Entry describe(Path file, List<Path> siblings) {
        try (InputStream raw = Files.newInputStream(file);
             InputStream in = new GZIPInputStream(new BufferedInputStream(raw, 64 * 1024), 64 * 1024)) {
            String headerJson = LwrReplayFormat.readHeader(in);
            JsonObject header = JsonParser.parseString(headerJson).getAsJsonObject();

            String matchId = optString(header, "matchId");
            String playerName = optString(header, "playerName");
            String playerUuid = optString(header, "playerUuid");

            return new Entry(
                    file,
                    matchId,
                    playerName != null ? playerName : file.getFileName().toString(),
                    playerUuid != null ? playerUuid : "",
                    findSelf(file, siblings, matchId),
                    Files.size(file));
        } catch (Exception e) {
            // Fichier illisible (pas du .lwr, tronque, corrompu) : omis de la liste.
            LOGGER.debug("Fichier ignore ({}) : {}", file.getFileName(), e.toString());
            return null;
        }
    }

    /** Compagnon {@code -self} du meme match ; aucun si le matchId n'a pas pu etre lu. */
    private static @Nullable Path findSelf(Path main, List<Path> siblings, @Nullable String matchId) {
        if (matchId == null) return null;
        String mainName = main.getFileName().toString();
        for (Path candidate : siblings) {
            String name = candidate.getFileName().toString();
            if (name.equals(mainName)) continue;
            // The match is a substring test: case-sensitive on matchId, case-insensitive on
            // "-self". Candidates are checked newest first, so the most recent companion wins.
            if (name.contains(matchId) && name.toLowerCase(Locale.ROOT).contains("-self")) return candidate;
        }
        return null;
    }

    private static @Nullable String optString(JsonObject object, String key) {
        if (!object.has(key) || object.get(key).isJsonNull()) return null;
        try {
            String value = object.get(key).getAsString();
            // An empty value counts as absent so the fallbacks in describe apply. A non-primitive
            // value makes getAsString throw and also gives null.
            return value.isEmpty() ? null : value;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
