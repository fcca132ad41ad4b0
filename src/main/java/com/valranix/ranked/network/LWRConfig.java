package com.valranix.ranked.network;

import com.mojang.logging.LogUtils;

import javax.annotation.Nullable;

import net.minecraftforge.common.ForgeConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Forge configuration specification for Lucky World Ranked client settings.
 * Provides server URL configuration.
 */
public final class LWRConfig {
    public static final ForgeConfigSpec SPEC;
    public static final LWRConfig INSTANCE;
    public static final String DEFAULT_SERVER_BASE_URL = "https://server.example";

    /**
     * Proprietes de DEVELOPPEMENT pour pointer le mod vers une autre origine
     * (ex. une instance locale du serveur Ranked). A positionner au lancement.
     *
     * <p>Une URL http:// vers un hote distant ferait circuler le jeton de
     * session et l'identifiant de challenge Mojang en clair (cf. warnIfInsecure).
     */
    public static final String DEV_OVERRIDE_PROPERTY = "lwranked.serverUrl";
    public static final String DEV_OVERRIDE_ENV = "LWRANKED_SERVER_URL";

    public final ForgeConfigSpec.ConfigValue<String> serverBaseUrl;

    private static volatile boolean devOverrideAnnounced = false;
    private static volatile boolean insecureWarningEmitted = false;

    static {
        // Builds the spec and its single config instance together, in one pass, in the static
        // initializer.
        final Pair<LWRConfig, ForgeConfigSpec> pair = new ForgeConfigSpec.Builder()
                .configure(LWRConfig::new);
        INSTANCE = pair.getLeft();
        SPEC = pair.getRight();
    }

    private LWRConfig(ForgeConfigSpec.Builder builder) {
        builder
                .comment("Lucky World Ranked Client Configuration")
                .push("server");

        serverBaseUrl = builder
                .comment("Base URL of the LWR server (e.g., https://server.example)")
                .define("serverBaseUrl", DEFAULT_SERVER_BASE_URL);

        builder.pop();
    }

    /** URL de dev lue depuis la propriete systeme puis la variable d'env, sinon null. */
    @Nullable
    private static String devOverride() {
        // The system property takes precedence over the environment variable. Blank values are
        // ignored, and both are trimmed.
        String url = System.getProperty(DEV_OVERRIDE_PROPERTY);
        if (url != null && !url.isBlank()) return url.trim();
        url = System.getenv(DEV_OVERRIDE_ENV);
        if (url != null && !url.isBlank()) return url.trim();
        return null;
    }

    /**
     * Returns the normalized base server URL, with trailing slash removed.
     * Une propriete/variable de DEV (DEV_OVERRIDE_PROPERTY / DEV_OVERRIDE_ENV)
     * a priorite sur la valeur de config.
     *
     * @return Normalized server base URL
     */
    public static String getServerBaseUrl() {
        // The override is re-read on every call, but it is logged only on the first call that
        // finds one.
        String url = devOverride();
        if (url == null) {
            url = INSTANCE.serverBaseUrl.get();
        } else if (!devOverrideAnnounced) {
            devOverrideAnnounced = true;
            LogUtils.getLogger().info("[LWR] Serveur detourne vers {} (propriete {})",
                    url, DEV_OVERRIDE_PROPERTY);
        }
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        // Runs on every call, but warns at most once per run.
        warnIfInsecure(url);
        return url;
    }

    /**
     * Avertissement unique : une URL en http:// vers un hote distant expose le
     * jeton de session et l'identifiant de challenge Mojang en clair. Vers un
     * hote local ou prive, silence.
     */
    private static void warnIfInsecure(String url) {
        if (insecureWarningEmitted || !url.startsWith("http://")) return;
        String authority = url.substring("http://".length());
        int slash = authority.indexOf('/');
        if (slash >= 0) authority = authority.substring(0, slash);
        int colon = authority.lastIndexOf(':');
        // Port split. "[::1]:8080" gives "[::1]". A bracketed host with no port, such as "[::1]",
        // ends with ']' and keeps its colons.
        String host = (colon > 0 && !authority.endsWith("]"))
                ? authority.substring(0, colon) : authority;
        // Brackets are stripped so that "[::1]" matches "::1" below.
        host = host.replace("[", "").replace("]", "");
        // Hosts matching these checks never warn and do not set the flag, so a later remote URL
        // can still warn.
        boolean local = host.equals("localhost") || host.equals("127.0.0.1")
                || host.equals("::1") || host.startsWith("127.")
                || host.startsWith("192.168.") || host.startsWith("10.")
                || host.endsWith(".localhost");
        if (!local) {
            insecureWarningEmitted = true;
            LogUtils.getLogger().warn("[LWR] serverBaseUrl utilise http:// vers un hote distant ({})."
                    + " Le jeton de session et l'identifiant de challenge Mojang circuleront EN CLAIR."
                    + " Utilisez https:// en production.", host);
        }
    }

    /**
     * Returns the WebSocket URL for the Ranked gateway.
     * Converts base URL scheme (http/https -> ws/wss) and appends /ws path.
     *
     * @return WebSocket URL for /ws endpoint
     */
    public static String getWebSocketUrl() {
        String baseUrl = getServerBaseUrl();
        String wsUrl;

        if (baseUrl.startsWith("https://")) {
            wsUrl = "wss://" + baseUrl.substring("https://".length());
        } else if (baseUrl.startsWith("http://")) {
            wsUrl = "ws://" + baseUrl.substring("http://".length());
        } else {
            // Fallback: assume http->ws
            wsUrl = "ws://" + baseUrl;
        }

        return wsUrl + "/ws";
    }

    /**
     * Returns the API base URL for REST endpoints (/api/*).
     *
     * @return API base URL
     */
    public static String getApiBaseUrl() {
        return getServerBaseUrl() + "/api";
    }
}
