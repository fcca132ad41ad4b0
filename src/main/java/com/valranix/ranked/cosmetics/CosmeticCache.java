package com.valranix.ranked.cosmetics;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valranix.ranked.network.NetworkManager;
import com.valranix.ranked.network.RestClient;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

/**
 * Cache des cosmetiques portes par chaque joueur, demandes au serveur ranked.
 *
 * <ul>
 *   <li>{@code GET /players/{uuid}/cosmetics} : {@code {"equipped": [{id, type, hasPicture}]}},
 *       {@code type} valant {@code CROWN}, {@code WINGS} ou {@code CAPE} comme dans l'ecran des
 *       cosmetiques.</li>
 *   <li>{@code GET /cosmetics/{id}/texture} : l'image PNG d'une cape, chargee une fois par cape
 *       et enregistree comme texture {@code lwranked:cosmetics/cape/<id>}.</li>
 * </ul>
 *
 * <p>La premiere demande d'un joueur rend une entree vide qui se remplit a l'arrivee de la
 * reponse ; l'entree est redemandee apres {@link #REFRESH_MS}, ou {@link #RETRY_MS} apres un echec.
 */
public final class CosmeticCache {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Duree de validite d'une reponse : un changement de cosmetique apparait au plus tard apres. */
    private static final long REFRESH_MS = 5 * 60_000L;
    /** Delai avant de redemander apres une reponse en erreur. */
    private static final long RETRY_MS = 30_000L;
    /** Plafond d'une image de cape. */
    private static final long MAX_PICTURE_BYTES = 1L << 20;

    private static final class Entry {
        final PlayerCosmetics cosmetics = new PlayerCosmetics();
        /** Written on the client thread only. */
        boolean inFlight = false;
        long nextFetchMs = 0;
    }

    private static final Map<UUID, Entry> ENTRIES = new ConcurrentHashMap<>();
    /** Texture de chaque cape, une seule fois par cape quel que soit le nombre de porteurs. */
    private static final Map<String, CompletableFuture<ResourceLocation>> PICTURES = new ConcurrentHashMap<>();
    /**
     * Raised by clear(), so answers to requests made before a log-out are dropped instead of
     * filling the new session's entries.
     */
    private static volatile int generation = 0;

    private CosmeticCache() {}

    /** Cosmetiques du joueur ; jamais null, vide tant que le serveur n'a pas repondu. */
    public static PlayerCosmetics forPlayer(UUID player) {
        Entry entry = ENTRIES.computeIfAbsent(player, id -> new Entry());
        long now = System.currentTimeMillis();
        if (!entry.inFlight && now >= entry.nextFetchMs) {
            entry.inFlight = true;
            fetch(player, entry, generation);
        }
        return entry.cosmetics;
    }

    /** Oublie tous les joueurs et toutes les capes chargees. */
    public static void clear() {
        generation++;
        ENTRIES.clear();
        PICTURES.clear();
    }

    private static void fetch(UUID player, Entry entry, int requestGeneration) {
        // Authenticated when a token is available, public otherwise, like the replay requests.
        String path = "/players/" + player + "/cosmetics";
        String token = NetworkManager.getAuthToken();
        try {
            CompletableFuture<JsonElement> request = token != null && !token.isEmpty()
                    ? RestClient.getAuthed(path)
                    : RestClient.get(path);
            RestClient.thenOnClientThread(request, json -> apply(player, entry, json, requestGeneration));
        } catch (RuntimeException e) {
            // An unusable server address fails here, before any request: asked again later.
            entry.inFlight = false;
            entry.nextFetchMs = System.currentTimeMillis() + RETRY_MS;
            LOGGER.debug("Cosmetiques de {} non demandes : {}", player, e.toString());
        }
    }

    private static void apply(UUID player, Entry entry, JsonElement json, int requestGeneration) {
        entry.inFlight = false;
        if (requestGeneration != generation) return;
        long now = System.currentTimeMillis();
        if (!json.isJsonObject() || json.getAsJsonObject().has("error")
                || !json.getAsJsonObject().has("equipped") || !json.getAsJsonObject().get("equipped").isJsonArray()) {
            // RestClient turns failures into an error object: asked again later.
            entry.nextFetchMs = now + RETRY_MS;
            LOGGER.debug("Cosmetiques de {} indisponibles : {}", player, json);
            return;
        }

        boolean crown = false;
        boolean wings = false;
        String capeId = null;
        boolean capeHasPicture = false;
        for (JsonElement element : json.getAsJsonObject().getAsJsonArray("equipped")) {
            if (!element.isJsonObject()) continue;
            JsonObject item = element.getAsJsonObject();
            String type = str(item, "type");
            if ("CROWN".equals(type)) {
                crown = true;
            } else if ("WINGS".equals(type)) {
                wings = true;
            } else if ("CAPE".equals(type) && str(item, "id") != null) {
                capeId = str(item, "id");
                // A missing flag means no picture, so the HUD notice shows rather than a blank cape.
                capeHasPicture = item.has("hasPicture") && !item.get("hasPicture").isJsonNull()
                        && item.get("hasPicture").getAsBoolean();
            }
        }
        entry.cosmetics.update(crown, wings, capeId, capeHasPicture);
        entry.nextFetchMs = now + REFRESH_MS;

        if (capeId != null && capeHasPicture) {
            String wornCape = capeId;
            picture(wornCape).thenAccept(texture -> entry.cosmetics.setCapeTexture(wornCape, texture));
        }
    }

    /** Texture de la cape, telechargee et enregistree au premier porteur. */
    private static CompletableFuture<ResourceLocation> picture(String capeId) {
        CompletableFuture<ResourceLocation> existing = PICTURES.get(capeId);
        if (existing != null) return existing;
        CompletableFuture<ResourceLocation> loading = new CompletableFuture<>();
        CompletableFuture<ResourceLocation> raced = PICTURES.putIfAbsent(capeId, loading);
        if (raced != null) return raced;

        String key = textureKey(capeId);
        Path file = pictureDirectory().resolve(key + ".png");
        RestClient.download("/cosmetics/" + capeId + "/texture", file, MAX_PICTURE_BYTES, null)
                .whenComplete((bytes, error) -> {
                    Minecraft mc = Minecraft.m_91087_();
                    if (error != null || mc == null) {
                        // Dropped from the map, so the next refresh of a wearer tries again.
                        PICTURES.remove(capeId, loading);
                        LOGGER.warn("Image de la cape {} non telechargee : {}", capeId,
                                error == null ? "client absent" : error.toString());
                        loading.completeExceptionally(error != null ? error : new IOException("client absent"));
                        return;
                    }
                    // Textures are created on the client thread.
                    mc.execute(() -> {
                        try {
                            loading.complete(register(mc, key, file));
                        } catch (IOException | RuntimeException e) {
                            PICTURES.remove(capeId, loading);
                            LOGGER.warn("Image de la cape {} illisible : {}", capeId, e.toString());
                            loading.completeExceptionally(e);
                        }
                    });
                });
        return loading;
    }

    private static ResourceLocation register(Minecraft mc, String key, Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            NativeImage image = NativeImage.m_85058_(in);
            ResourceLocation location = new ResourceLocation("lwranked", "cosmetics/cape/" + key);
            mc.m_91097_().m_118495_(location, new DynamicTexture(image));
            return location;
        }
    }

    private static Path pictureDirectory() {
        Path dir = Minecraft.m_91087_().f_91069_.toPath().resolve("lwranked").resolve("cache").resolve("cosmetics");
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            // The download below then fails and is retried at the next refresh.
            LOGGER.warn("Dossier de cache des cosmetiques indisponible : {}", e.getMessage());
        }
        return dir;
    }

    /** Identifiant de cape reduit aux caracteres permis dans un chemin de texture. */
    private static String textureKey(String capeId) {
        // For example, "Cape_Saison#3" becomes "cape_saison_3".
        return capeId.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._-]", "_");
    }

    @Nullable
    private static String str(JsonObject object, String key) {
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : null;
    }
}
