/*
 * Maps a player UUID string to a skin texture, arm model and optional cape. The first resolve for
 * a UUID caches an entry holding that UUID's default skin and asks the client skin manager for the
 * real textures. Its callback later overwrites the entry, so callers get the default at first and
 * the real skin on later calls. Entry fields are volatile so callback writes are visible to later
 * resolve calls.
 */
package com.valranix.ranked.client.hud;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import com.mojang.logging.LogUtils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

public final class GhostSkin {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * slim selects the slim-armed model; cape is null when none is known.
     */
    public record Resolved(ResourceLocation skin, boolean slim, @Nullable ResourceLocation cape) {}
    private static final class Entry {
        volatile ResourceLocation skin; volatile boolean slim; @Nullable volatile ResourceLocation cape;
        /**
         * requested stops repeat requests; resolved is set only when a skin texture arrives and
         * decides what reset keeps.
         */
        volatile boolean requested; volatile boolean resolved;
        Entry(ResourceLocation fallback, boolean slim) { this.skin = fallback; this.slim = slim; }
    }
    private static final Map<UUID, Entry> CACHE = new ConcurrentHashMap<>();
    private GhostSkin() {}
    // Keeps resolved skins; unresolved entries are dropped so they get requested again
    public static void reset() { CACHE.entrySet().removeIf(e -> !e.getValue().resolved); }
    public static Resolved resolve(String playerUuid, String playerName) {
        UUID uuid = parseUuid(playerUuid);
        // A null, empty or malformed UUID gets the generic default skin, classic arms and no cape,
        // with nothing cached or requested.
        if (uuid == null) return new Resolved(DefaultPlayerSkin.getDefaultSkin(), false, null);
        Entry entry = CACHE.computeIfAbsent(uuid, id ->
                new Entry(DefaultPlayerSkin.getDefaultSkin(id), "slim".equals(DefaultPlayerSkin.getSkinModelName(id))));
        // The flag keeps later calls from asking again; a failed or unanswered request is retried
        // only after reset drops the unresolved entry.
        if (!entry.requested) {
            entry.requested = true;
            request(uuid, playerName, entry);
        }
        return new Resolved(entry.skin, entry.slim, entry.cape);
    }
    private static void request(UUID uuid, String playerName, Entry entry) {
        Minecraft mc = Minecraft.getInstance();
        try {
            GameProfile profile = new GameProfile(uuid, playerName);
            mc.getSkinManager().registerSkins(profile, (type, location, texture) -> {
                // Callbacks without a location are ignored, leaving the default in place.
                if (location == null) return;
                switch (type) {
                    case SKIN -> {
                        entry.skin = location;
                        // Any model metadata other than "slim", including none, gives classic
                        // arms.
                        entry.slim = "slim".equals(texture.getMetadata("model"));
                        entry.resolved = true;
                    }
                    // A cape alone does not mark the entry resolved, so reset still drops it.
                    case CAPE -> entry.cape = location;
                    default -> { }
                }
            }, false);
        } catch (Exception e) {
            LOGGER.debug("Skin du fantome non resolue pour {} : {}", playerName, e.toString());
        }
    }
    @Nullable private static UUID parseUuid(String value) {
        if (value == null || value.isEmpty()) return null;
        try { return UUID.fromString(value); } catch (IllegalArgumentException e) { return null; }
    }
    public static MinecraftProfileTexture.Type skinType() { return MinecraftProfileTexture.Type.SKIN; }
}
