package com.valranix.ranked.network;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;
import java.util.function.LongConsumer;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;

/**
 * Minimal asynchronous REST client (Java 11 {@link HttpClient}). Each
 * call returns a {@link CompletableFuture}; the caller decides on which thread to continue
 * (typically the Minecraft thread) via {@link #thenOnClientThread}.
 */
public final class RestClient {

    /**
     * Static methods only; never instantiated.
     */
    private RestClient() {}

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Serves as the connect timeout and as each JSON request's timeout. A slow server therefore
     * resolves an error object after about 10 s instead of leaving the future pending.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    // Pinned to HTTP/1.1
    private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .connectTimeout(TIMEOUT)
            .build();

    // GET (public or authenticated)

    /** GET a public route, resolves the parsed JSON (object, array or element). */
    public static CompletableFuture<JsonElement> get(String path) {
        String url = LWRConfig.getApiBaseUrl() + path;
        LOGGER.debug("REST GET: {}", url);

        // URI.create throws here, synchronously, if base URL plus path is not a valid URI. Callers
        // get that exception directly, not an error object.
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(TIMEOUT)
                .header("Accept", "application/json")
                .GET()
                .build();

        // Failures and timeouts are turned into an {"error": ...} object, so the returned future
        // always completes normally. Callers must check for the error key.
        return HTTP_CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> parseResponse(response, path))
                .exceptionally(e -> errorObject("Request failed: " + e.getMessage()));
    }

    /**
     * GET an authenticated route. No unauthenticated fallback: if there is no
     * token, nothing is sent.
     */
    public static CompletableFuture<JsonElement> getAuthed(String path) {
        String token = NetworkManager.getAuthToken();
        // Checked before any request is built, so an authenticated route is never called without
        // credentials. The caller gets the same error shape as for a failed request.
        if (token == null || token.isEmpty()) {
            LOGGER.debug("GET {} requires auth but no token available - aborting request", path);
            return CompletableFuture.completedFuture(errorObject("Not authenticated: missing token"));
        }

        String url = LWRConfig.getApiBaseUrl() + path;
        LOGGER.debug("REST GET (auth): {}", url);

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(TIMEOUT)
                .header("Accept", "application/json")
                .header("Authorization", "Bearer " + token)
                .GET()
                .build();

        return HTTP_CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> parseResponse(response, path))
                .exceptionally(e -> errorObject("Request failed: " + e.getMessage()));
    }

    // POST

    /**
     * POST a route. Always returns a {@link JsonObject} (the response is expected to be a
     * JSON object; otherwise {@code {"data": ...}} envelope). If {@code auth}
     * is true and there is no token: we abort (no unauthenticated fallback).
     */
    public static CompletableFuture<JsonObject> post(String path, JsonObject body, boolean auth) {
        // With auth false, no Authorization header is sent even when a token exists. The token is
        // read only when auth is true.
        String url = LWRConfig.getApiBaseUrl() + path;
        LOGGER.debug("REST POST: {} body={}", url, body);

        HttpRequest.Builder builder = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(TIMEOUT)
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()));

        if (auth) {
            String token = NetworkManager.getAuthToken();
            if (token == null || token.isEmpty()) {
                LOGGER.error("POST {} requires auth but no token available - aborting request", path);
                return CompletableFuture.completedFuture(errorObject("Not authenticated: missing token"));
            }
            builder.header("Authorization", "Bearer " + token);
        }

        return HTTP_CLIENT.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> parseResponseObject(response, path))
                .exceptionally(e -> errorObject("Request failed: " + e.getMessage()));
    }

    /**
     * DELETE authentifie.
     * Un statut 2xx avec un corps vide renvoie un {@link JsonObject} vide plutot
     * qu'une erreur; sinon la reponse est parsee comme pour les autres
     * methodes REST.
     */
    public static CompletableFuture<JsonObject> deleteAuthed(String path) {
        String token = NetworkManager.getAuthToken();
        if (token == null || token.isEmpty()) {
            LOGGER.error("DELETE {} requires auth but no token available - aborting request", path);
            return CompletableFuture.completedFuture(errorObject("Not authenticated: missing token"));
        }

        String url = LWRConfig.getApiBaseUrl() + path;
        LOGGER.debug("REST DELETE: {}", url);

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(TIMEOUT)
                .header("Accept", "application/json")
                .header("Authorization", "Bearer " + token)
                .DELETE()
                .build();

        return HTTP_CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    int status = response.statusCode();
                    // isBlank makes a whitespace-only 2xx body also yield the empty object. Any
                    // other body, including an error status with an empty body, goes through
                    // parseResponseObject.
                    if (status >= 200 && status < 300 && response.body().isBlank()) {
                        return new JsonObject(); // e.g. 204 No Content
                    }
                    return parseResponseObject(response, path);
                })
                .exceptionally(e -> errorObject("Request failed: " + e.getMessage()));
    }

    // Téléchargement binaire

    /**
     * GET binaire (authentifié si un jeton est disponible), streamé dans {@code target}
     * (jamais tout en RAM). Échoue si la réponse dépasse {@code maxBytes} octets.
     * {@code onBytes} rapporte la progression après chaque tampon écrit
     * (thread Minecraft non garanti : côté UI, repasser par {@code mc.execute}).
     */
    public static CompletableFuture<Long> download(
            String path, Path target, long maxBytes, @Nullable LongConsumer onBytes) {
        String url = LWRConfig.getApiBaseUrl() + path;
        LOGGER.debug("REST DOWNLOAD: {}", url);
        HttpRequest.Builder builder = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Accept", "application/octet-stream")
                .GET();
        // The token is optional here. With none, the request is still sent, just without
        // Authorization, unlike the methods that abort.
        String token = NetworkManager.getAuthToken();
        if (token != null && !token.isEmpty()) {
            builder.header("Authorization", "Bearer " + token);
        }

        return HTTP_CLIENT.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofInputStream())
                .thenApply(response -> {
                    // The error body is drained and closed before failing; its content is
                    // discarded and only the status is reported.
                    if (response.statusCode() < 200 || response.statusCode() >= 300) {
                        try (InputStream body = response.body()) {
                            body.readAllBytes();
                        } catch (Exception ignore) {
                            // fermeture best-effort
                        }
                        // Unlike the JSON methods, download fails the future instead of resolving
                        // an error object. Callers need exceptionally or handle to see failures.
                        throw new CompletionException(
                                new IOException("HTTP " + response.statusCode() + " sur " + path));
                    }
                    long total = 0;
                    // Opening with no options creates the file or truncates an existing one.
                    try (InputStream in = response.body();
                         OutputStream out = Files.newOutputStream(target)) {
                        byte[] tampon = new byte[64 * 1024];
                        int lu;
                        while ((lu = in.read(tampon)) > 0) {
                            total += lu;
                            // Checked before writing, so at most maxBytes bytes reach the file.
                            // With maxBytes 100_000 and two 65_536-byte reads, total reaches
                            // 131_072 and fails before the second chunk is written.
                            if (total > maxBytes) {
                                throw new IOException(
                                        "reponse au-dela du plafond de " + maxBytes + " octets");
                            }
                            out.write(tampon, 0, lu);
                            // Receives the running total (65_536 then 131_072), not each chunk's
                            // size.
                            if (onBytes != null) onBytes.accept(total);
                        }
                    } catch (IOException e) {
                        throw new CompletionException(e);
                    }
                    return total;
                });
    }

    // Callback sur le thread Minecraft

    /** Executes {@code callback} on the Minecraft thread (safe for the GUI). */
    public static <T> void thenOnClientThread(CompletableFuture<T> future, Consumer<T> callback) {
        // thenAccept runs only on normal completion, so a failed future such as a download error
        // never reaches callback. If the lookup returns null, the result is dropped as well.
        future.thenAccept(result -> {
            Minecraft mc = Minecraft.m_91087_();
            if (mc != null) {
                mc.execute(() -> callback.accept(result));
            }
        });
    }

    // Parsing

    /** Converts a response to a JSON element (2xx OK, otherwise error object). */
    private static JsonElement parseResponse(HttpResponse<String> response, String path) {
        int status = response.statusCode();
        String bodyStr = response.body();
        LOGGER.debug("REST response for {}: status={} body={}", path, status, bodyStr);

        if (status >= 200 && status < 300) {
            try {
                return JsonParser.parseString(bodyStr);
            } catch (Exception e) {
                LOGGER.error("Failed to parse JSON response for {}: {}", path, e.getMessage());
                return errorObject("Invalid JSON response");
            }
        }
        // A non-2xx body is passed through only when it is a JSON object with "error" or
        // "message", so callers may find the server's message key instead of "error". Anything
        // else becomes, for example, {"error": "HTTP 503"}.
        LOGGER.warn("REST error for {}: status={} body={}", path, status, bodyStr);
        try {
            JsonElement parsed = JsonParser.parseString(bodyStr);
            if (parsed.isJsonObject()) {
                JsonObject obj = parsed.getAsJsonObject();
                if (obj.has("error") || obj.has("message")) return obj;
            }
        } catch (Exception ignore) {
        }
        return errorObject("HTTP " + status);
    }

    /** The same as {@link #parseResponse} but guaranteed to return a {@link JsonObject}. */
    private static JsonObject parseResponseObject(HttpResponse<String> response, String path) {
        JsonElement elem = parseResponse(response, path);
        // Arrays and primitives are wrapped, so a body [1,2] resolves to {"data": [1,2]}. Callers
        // of post and deleteAuthed always receive an object.
        if (elem.isJsonObject()) return elem.getAsJsonObject();
        JsonObject wrapper = new JsonObject();
        wrapper.add("data", elem);
        return wrapper;
    }

    private static JsonObject errorObject(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        LOGGER.error("REST error: {}", message);
        return error;
    }
}
