/*
 * Fetches version rules from the REST "/version" endpoint when check() is called and compares the
 * installed mod version against the returned minimum. The result goes into static volatile fields
 * that the getters read. The request is asynchronous, so the getters return false or null until a
 * response has been applied. Failed requests are only logged.
 */
package com.valranix.ranked.update;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valranix.ranked.network.RestClient;
import com.mojang.logging.LogUtils;

import javax.annotation.Nullable;

import net.minecraftforge.fml.ModList;

import org.slf4j.Logger;

public final class VersionGate {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String MOD_ID = "lwranked";

    /**
     * Stays false on a failed request, a non-object response or a missing minimum, and nothing
     * here sets it back once true.
     */
    private static volatile boolean outdated = false;
    @Nullable private static volatile String requiredVersion = null;
    @Nullable private static volatile String latestVersion = null;
    @Nullable private static volatile String pageUrl = null;

    private VersionGate() {
    }

    public static void check() {
        String current = currentVersion();
        LOGGER.info("Verification de version : mod en {}", current);
        RestClient.get("/version")
                .thenAccept(response -> apply(response, current))
                .exceptionally(error -> {
                    LOGGER.info("Version non verifiee : {}", error.toString());
                    return null;
                });
    }

    private static void apply(JsonElement response, String current) {
        if (!response.isJsonObject()) {
            return;
        }
        JsonObject body = response.getAsJsonObject();
        String minimum = optString(body, "minimum");
        // Latest version and page URL are stored before the minimum check, so they are available
        // even when no minimum is sent.
        latestVersion = optString(body, "latest");
        pageUrl = optString(body, "pageUrl");
        requiredVersion = minimum;
        if (minimum == null) {
            return;
        }
        // A negative comparison means the installed version sorts below the minimum.
        if (ModVersions.compare(current, minimum) < 0) {
            outdated = true;
            LOGGER.warn("Version {} refusee : minimum {}", current, minimum);
        }
    }

    public static String currentVersion() {
        return ModList.get().getModContainerById(MOD_ID)
                .map(container -> container.getModInfo().getVersion().toString())
                .orElse("inconnue");
    }

    public static boolean isOutdated() {
        return outdated;
    }

    @Nullable public static String requiredVersion() {
        return requiredVersion;
    }

    @Nullable public static String latestVersion() {
        return latestVersion;
    }

    @Nullable public static String pageUrl() {
        return pageUrl;
    }

    @Nullable
    private static String optString(JsonObject object, String key) {
        // A missing key, JSON null and an empty string all come back as null.
        if (!object.has(key) || object.get(key).isJsonNull()) {
            return null;
        }
        String value = object.get(key).getAsString();
        return value.isEmpty() ? null : value;
    }
}
