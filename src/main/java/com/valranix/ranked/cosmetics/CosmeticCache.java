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
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

/**
 * Cache des cosmetiques portes par chaque joueur, demandes une fois au serveur ranked.
 *
 * <ul>
 *   <li>{@code GET /players/{uuid}/cosmetics} : {@code {"equipped": [{id, type, hasPicture}]}},
 *       {@code type} valant {@code CROWN}, {@code WINGS} ou {@code CAPE} comme dans l'ecran des
 *       cosmetiques.</li>
 *   <li>{@code GET /cosmetics/{id}/texture} : l'image PNG d'une cape, enregistree comme texture
 *       {@code lwranked:cosmetics/cape/<id>}.</li>
 * </ul>
 *
 * <p>La premiere demande d'un joueur rend une entree vide qui se remplit a l'arrivee de la
 * reponse ; tout est redemande apres {@link #clear()} (deconnexion).
 */
public final class CosmeticCache {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Plafond d'une image de cape. */
    private static final long MAX_PICTURE_BYTES = 1L << 20;

    private static final Map<UUID, PlayerCosmetics> ENTRIES = new ConcurrentHashMap<>();

    private CosmeticCache() {}

    /** Cosmetiques du joueur ; jamais null, vide tant que le serveur n'a pas repondu. */
    public static PlayerCosmetics forPlayer(UUID player) {
        return ENTRIES.computeIfAbsent(player, CosmeticCache::fetch);
    }

    /** Oublie tous les joueurs. */
    public static void clear() {
        ENTRIES.clear();
    }

    private static PlayerCosmetics fetch(UUID player) {
        PlayerCosmetics cosmetics = new PlayerCosmetics();
        // Authenticated when a token is available, public otherwise, like the replay requests.
        String path = "/players/" + player + "/cosmetics";
        String token = NetworkManager.getAuthToken();
        RestClient.thenOnClientThread(token != null && !token.isEmpty()
                ? RestClient.getAuthed(path) : RestClient.get(path), json -> apply(cosmetics, json));
        return cosmetics;
    }

    private static void apply(PlayerCosmetics cosmetics, JsonElement json) {
        // RestClient turns failures into an error object: the player then shows none.
        if (!json.isJsonObject() || !json.getAsJsonObject().has("equipped")) {
            LOGGER.debug("Cosmetiques indisponibles : {}", json);
            return;
        }
        for (JsonElement element : json.getAsJsonObject().getAsJsonArray("equipped")) {
            if (!element.isJsonObject()) continue;
            JsonObject item = element.getAsJsonObject();
            String type = item.has("type") ? item.get("type").getAsString() : "";
            if (type.equals("CROWN")) cosmetics.crown = true;
            if (type.equals("WINGS")) cosmetics.wings = true;
            if (type.equals("CAPE") && item.has("id")) {
                String capeId = item.get("id").getAsString();
                // A missing flag means no picture, so the HUD notice shows rather than a blank cape.
                boolean hasPicture = item.has("hasPicture") && item.get("hasPicture").getAsBoolean();
                cosmetics.capeId = capeId;
                cosmetics.capeHasPicture = hasPicture;
                if (hasPicture) loadPicture(cosmetics, capeId);
            }
        }
    }

    /** Telecharge l'image de la cape, puis l'enregistre comme texture sur le thread client. */
    private static void loadPicture(PlayerCosmetics cosmetics, String capeId) {
        Minecraft mc = Minecraft.m_91087_();
        // For example, "Cape_Saison#3" becomes "cape_saison_3", a valid texture path.
        String key = capeId.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._-]", "_");
        Path file = mc.f_91069_.toPath().resolve("lwranked").resolve("cache").resolve("cosmetics").resolve(key + ".png");
        try {
            Files.createDirectories(file.getParent());
        } catch (IOException e) {
            LOGGER.warn("Dossier de cache des cosmetiques indisponible : {}", e.getMessage());
            return;
        }
        RestClient.thenOnClientThread(RestClient.download("/cosmetics/" + capeId + "/texture", file,
                MAX_PICTURE_BYTES, null).exceptionally(error -> {
                    LOGGER.warn("Image de la cape {} non telechargee : {}", capeId, error.toString());
                    return null;
                }), bytes -> {
            if (bytes == null) return;
            try (InputStream in = Files.newInputStream(file)) {
                ResourceLocation location = new ResourceLocation("lwranked", "cosmetics/cape/" + key);
                mc.m_91097_().m_118495_(location, new DynamicTexture(NativeImage.m_85058_(in)));
                cosmetics.capeTexture = location;
            } catch (IOException | RuntimeException e) {
                LOGGER.warn("Image de la cape {} illisible : {}", capeId, e.toString());
            }
        });
    }
}
