package com.valranix.ranked.network;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.valranix.ranked.update.VersionGate;
import com.mojang.authlib.exceptions.AuthenticationException;
import com.mojang.logging.LogUtils;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;

import org.slf4j.Logger;

/**
 * Handles Mojang player authentication via serverId challenge flow.
 *
 * Flow:
 * 1. Mod requests a serverId from LWR server via HTTP POST
 * 2. Mod calls Mojang's session server joinServer(uuid, accessToken, serverId)
 * 3. Mod sends the username + serverId to server via WS AUTH message
 *
 * Local failures are dispatched internally as AUTH_FAILURE.
 */
public final class MojangAuth {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new Gson();

    private static final Duration TIMEOUT = Duration.ofSeconds(10);
    private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .connectTimeout(TIMEOUT)
            .build();

    private static volatile boolean authInProgress = false;
    private static final Object AUTH_LOCK = new Object();

    private MojangAuth() {
    }

    /**
     * Starts the Mojang authentication flow.
     * Asynchronously requests a serverId, calls Mojang's session server,
     * and sends AUTH message via WebSocket.
     *
     * If auth is already in progress, subsequent calls are no-ops.
     *
     * @return CompletableFuture that completes when the local auth flow ends
     */
    public static CompletableFuture<Void> authenticate() {
        // The check and the set share the lock, so two concurrent calls cannot both start a flow.
        // The second call gets an already-completed future, not the first call's.
        synchronized (AUTH_LOCK) {
            if (authInProgress) {
                LOGGER.debug("Authentication already in progress, skipping duplicate call");
                return CompletableFuture.completedFuture(null);
            }
            authInProgress = true;
        }

        // No executor is given, so this runs on the common ForkJoin pool. The HTTP call and
        // joinServer below block that thread.
        return CompletableFuture.runAsync(() -> {
            try {
                performAuth();
            } catch (Exception e) {
                LOGGER.error("Authentication failed", e);
                // Every failure, including a Mojang rejection, is reported as AUTH_FAILURE rather
                // than rethrown, so the returned future completes normally.
                handleLocalAuthFailure(e.getMessage());
            } finally {
                // Reset outside the lock. Being volatile, the write is visible to the next
                // authenticate().
                authInProgress = false;
            }
        });
    }

    /**
     * Core authentication logic.
     * Runs synchronously on the authentication thread.
     *
     * @throws Exception if any step fails
     */
    private static void performAuth() throws Exception {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft == null) {
            throw new IllegalStateException("Minecraft instance is null");
        }

        User currentUser = minecraft.m_91094_();
        if (currentUser == null) {
            throw new IllegalStateException("User is null (client shutting down?)");
        }

        String accessToken = currentUser.m_92547_();
        // Null, empty, "0" and "-" tokens are rejected before any network call. The thrown message
        // describes these as offline or demo accounts.
        if (accessToken == null || accessToken.isEmpty() || "0".equals(accessToken) || "-".equals(accessToken)) {
            throw new AuthenticationException(
                    "Cannot authenticate: offline or demo account. A valid Minecraft account is required.");
        }

        String username = currentUser.m_92546_();
        LOGGER.info("Starting authentication for user: {}", username);

        // Step 1: Request serverId from LWR server
        String serverId = requestChallenge();
        LOGGER.debug("Received challenge serverId: {}", serverId);

        // Step 2: Call Mojang's session server to mark player as joining
        try {
            // Must precede sending AUTH, which carries the same serverId passed here.
            minecraft.m_91108_().joinServer(
                    currentUser.m_92548_(),  // GameProfile
                    accessToken,
                    serverId
            );
            LOGGER.debug("Successfully joined server with Mojang session service");
        } catch (AuthenticationException e) {
            // Rewrapped with a prefix. The original exception is not attached as the cause.
            throw new AuthenticationException("Failed to verify with Mojang: " + e.getMessage());
        }

        // Step 3: Send AUTH message with serverId to server
        JsonObject payload = new JsonObject();
        payload.addProperty("minecraftUsername", username);
        payload.addProperty("serverId", serverId);
        payload.addProperty("protocolVersion", Protocol.PROTOCOL_VERSION);
        payload.addProperty("modVersion", VersionGate.currentVersion());

        // Only the send is scheduled here. performAuth returns before it runs, so authInProgress
        // may already be cleared when AUTH goes out.
        minecraft.execute(() -> {
            NetworkManager.send("AUTH", payload);
            LOGGER.info("AUTH message sent for user: {}", username);
        });
    }

    /**
     * Requests a serverId challenge from the LWR server.
     * Makes a blocking HTTP POST request to /api/auth/challenge.
     *
     * @return The serverId string
     * @throws Exception if HTTP request fails or response is invalid
     */
    private static String requestChallenge() throws Exception {
        String url = LWRConfig.getApiBaseUrl() + "/auth/challenge";
        LOGGER.info("Requesting challenge from: {}", url);

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(TIMEOUT)
                .POST(HttpRequest.BodyPublishers.ofString("{}"))
                .header("Content-Type", "application/json")
                .build();

        // Blocking send. Both the connect timeout and the whole-request timeout are 10 s.
        HttpResponse<String> response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString());

        // Any status other than 200, including other 2xx codes, fails, and the body is included in
        // the message.
        if (response.statusCode() != 200) {
            throw new RuntimeException("Challenge request failed with status: " + response.statusCode() +
                    " - " + response.body());
        }

        ChallengeResponse challengeResponse = GSON.fromJson(response.body(), ChallengeResponse.class);
        // Gson returns null for an empty body, and that case is caught here together with a
        // missing or empty serverId.
        if (challengeResponse == null || challengeResponse.serverId == null || challengeResponse.serverId.isEmpty()) {
            throw new RuntimeException("Invalid challenge response: missing serverId");
        }

        return challengeResponse.serverId;
    }

    /**
     * Handles authentication failures that originate locally.
     * Re-schedules the failure message onto the Minecraft client thread.
     *
     * @param reason Human-readable failure reason
     */
    private static void handleLocalAuthFailure(String reason) {
        Minecraft.m_91087_().execute(() -> {
            JsonObject payload = new JsonObject();
            // The exception message can be null, in which case a fixed fallback reason is sent.
            payload.addProperty("reason", reason != null ? reason : "Unknown authentication error");
            NetworkManager.dispatchInternally("AUTH_FAILURE", payload);
        });
    }

    /**
     * Response from the challenge endpoint.
     */
    private static class ChallengeResponse {
        String serverId;
    }
}
