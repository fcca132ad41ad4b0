package com.valranix.ranked.network;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;

/**
 * gestionnaire de connexion
 */
public final class NetworkManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new Gson();

    private NetworkManager() {}

    // etat de connexion
    private static volatile WebSocket webSocket = null;
    private static volatile boolean connectRequested = false; // connect() a ete appele et pas annule par disconnect()
    private static volatile boolean connecting = false; // une tentative buildAsync est en vol
    private static volatile WebSocketListener currentListener = null; // ecouteur de la derniere tentative ; les rappels des autres sont perimes
    private static volatile boolean authenticated = false;
    private static volatile UserInfo selfUser = null;
    private static volatile String authToken = null;

    // backoff de reconnexion
    private static final long INITIAL_BACKOFF_MS = 1000;
    private static final long MAX_BACKOFF_MS = 30000;
    private static volatile long currentBackoffMs = INITIAL_BACKOFF_MS;
    private static volatile ScheduledFuture<?> reconnectTask = null;

    // heartbeat
    private static final long HEARTBEAT_INTERVAL_MS = 5000;
    private static volatile ScheduledFuture<?> heartbeatTask = null;

    // gestionnaires d'evenements
    private static final Map<String, List<Consumer<JsonObject>>> handlers = new ConcurrentHashMap<>();

    // executeur pour reconnexion et heartbeat
    private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor(r -> {
        // A daemon thread, so the reconnect and heartbeat tasks never keep the JVM alive. The same
        // single thread runs both kinds of task.
        Thread t = new Thread(r, "LWRanked-Network");
        t.setDaemon(true);
        return t;
    });

    // client HTTP pour WebSocket
    private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .build();

    // reassemble les frames texte fragmentees
    private static final StringBuffer frameBuffer = new StringBuffer();

    // file de sendText : certains envois arrivent en rafale sur des threads
    // differents. Un deuxieme sendText lance avant la fin du precedent
    // leve IllegalStateException. Tous les envois sont donc enchaines
    // pour attendre la fin de chaque sendText, meme en cas d'echec.
    private static final Object SEND_LOCK = new Object();
    /**
     * Every send is chained onto this future, so only one sendText is in flight at a time. The
     * chain is reassigned only under SEND_LOCK.
     */
    private static CompletableFuture<Void> sendChain = CompletableFuture.completedFuture(null);
    private static final AtomicInteger pendingSends = new AtomicInteger();
    private static final int MAX_PENDING_OPTIONAL_SENDS = 8;

    /**
     * Etablit la connexion WebSocket et engage la reconnexion automatique.
     */
    public static synchronized void connect() {
        // A second connect() while a socket exists or a handshake is in flight does nothing. Once
        // disconnect() has run, connect() always proceeds.
        if (connectRequested && (webSocket != null || connecting)) {
            LOGGER.debug("Connect called but already connected/connecting");
            return;
        }

        connectRequested = true;
        // An explicit connect() restarts the backoff at 1000 ms, even after earlier failures.
        currentBackoffMs = INITIAL_BACKOFF_MS;
        doConnect();
    }

    /**
     * ferme la session courante et etat partagé.
     * arret definitif : connectRequested repasse a false, donc toute
     * reconnexion en attente (schedule, onClose asynchrone, echec de doConnect)
     * est ignoree.
     */
    public static synchronized void disconnect() {
        // Set first so that a reconnect already scheduled, a handshake in flight, or a close
        // callback all see the stop request.
        connectRequested = false;
        connecting = false;
        currentListener = null;
        // reset de l'etat partage afin qu'une prochaine ouverture reparte d'un
        // etat vierge
        authenticated = false;
        selfUser = null;
        authToken = null;
        AccountState.clear();
        cancelReconnect();
        cancelHeartbeat();
        resetSendQueue();

        WebSocket ws = webSocket;
        if (ws != null) {
            try {
                ws.sendClose(WebSocket.NORMAL_CLOSURE, "Client disconnect");
            } catch (Exception e) {
                // best effort: la socket peut deja etre morte
                LOGGER.debug("Error sending close frame: {}", e.getMessage());
            }
            // Cleared right after the close frame, so isConnected() and every send return false
            // from here on.
            webSocket = null;
        }

        LOGGER.info("Disconnected from LWR server");
    }

    /**
     * socket ouverte
     */
    public static boolean isConnected() {
        WebSocket ws = webSocket;
        // Counts as connected only while both directions are open.
        return ws != null && !ws.isInputClosed() && !ws.isOutputClosed();
    }

    public static boolean isAuthenticated() {
        return authenticated && isConnected();
    }

    @Nullable
    public static UserInfo getSelfUser() {
        return selfUser;
    }

    /**
     * mise à jour locale
     *
     * @param elo nouvelle valeur d'elo du joueur local
     */
    public static void updateSelfElo(int elo) {
        UserInfo user = selfUser;
        if (user != null && user.elo != elo) {
            LOGGER.info("Elo local mis a jour : {} -> {}", user.elo, elo);
            user.elo = elo;
        }
    }

    @Nullable
    public static String getAuthToken() {
        return authToken;
    }

    /**
     * Met un message en file d'envoi.
     *
     * @param type type du message
     * @param payload payload du message
     */
    public static void send(String type, JsonObject payload) {
        enqueue(type, payload, false);
    }

    /**
     * Envoie un message non critique et abandonne s'il y en a déjà trop en file.
     *
     * @param type Type serveur du message.
     * @param payload Donnees JSON associees au message.
     * @return true si le message a ete mis en file; false s'il a ete abandonne.
     */
    public static boolean sendBestEffort(String type, JsonObject payload) {
        return enqueue(type, payload, true);
    }

    private static boolean enqueue(String type, JsonObject payload, boolean optional) {
        WebSocket ws = webSocket;
        if (ws == null || ws.isOutputClosed()) {
            LOGGER.debug("Cannot send {}: not connected", type);
            return false;
        }

        // The cap applies only to sendBestEffort. send() always enqueues while the socket is open.
        if (optional && pendingSends.get() >= MAX_PENDING_OPTIONAL_SENDS) {
            return false;
        }

        final JsonObject envelope = new JsonObject();
        envelope.addProperty("type", type);
        // A null payload is sent as an empty object.
        envelope.add("payload", payload != null ? payload : new JsonObject());
        final String json = GSON.toJson(envelope);

        // Counted for required and optional sends alike, so required messages still queued also
        // fill the optional cap of 8.
        pendingSends.incrementAndGet();

        synchronized (SEND_LOCK) {
            sendChain = sendChain
                .thenCompose(ignored -> write(type, json))
                .handle((ignored, error) -> {
                    // Clamped at 0 because resetSendQueue may zero the counter while stages of the
                    // old chain are still finishing. Without the clamp, their decrements would
                    // push it negative and let extra optional sends past the cap.
                    pendingSends.updateAndGet(value -> Math.max(0, value - 1));
                    if (error != null) {
                        LOGGER.error("Failed to send message {}: {}", type, error.toString());
                    }
                    return null;
                });
        }
        return true;
    }

    private static CompletableFuture<Void> write(String type, String json) {
        // The socket is read again when the write actually runs, which may be long after enqueue.
        // If it is gone by then, the message is dropped and the chain still moves on.
        final WebSocket ws = webSocket;
        if (ws == null || ws.isOutputClosed()) {
            LOGGER.debug("Message {} abandonne : socket fermee entre-temps", type);
            return CompletableFuture.completedFuture(null);
        }

        LOGGER.debug("Sending: {}", json);
        // thenAccept narrows the result to Void. A failure still propagates to the handle() stage
        // in enqueue.
        return ws.sendText(json, true).thenAccept(ignored -> { });
    }

    private static void resetSendQueue() {
        synchronized (SEND_LOCK) {
            sendChain = CompletableFuture.completedFuture(null);
        }
        // Reset after the chain is replaced. Writes already queued on the old chain still run and
        // still decrement this counter.
        pendingSends.set(0);
    }

    public static void on(String type, Consumer<JsonObject> handler) {
        if (type == null || handler == null) {
            return;
        }
        handlers.computeIfAbsent(type, ignored -> new CopyOnWriteArrayList<>()).add(handler);
    }

    public static void off(String type, Consumer<JsonObject> handler) {
        if (type == null || handler == null) {
            return;
        }
        List<Consumer<JsonObject>> registered = handlers.get(type);
        if (registered != null) {
            registered.remove(handler);
        }
    }

    /**
     * Transmet un message aux gestionnaires enregistres.
     *
     * @param type message serveur
     * @param payload payload du message
     */
    static void dispatchInternally(String type, JsonObject payload) {
        dispatchMessage(type, payload);
    }

    private static void doConnect() {
        if (!connectRequested) {
            return;
        }

        final String wsUrl = LWRConfig.getWebSocketUrl();
        LOGGER.info("Connecting to LWR server: {}", wsUrl);
        connecting = true;
        final WebSocketListener listener = new WebSocketListener();
        currentListener = listener;

        try {
            CompletableFuture<WebSocket> future = HTTP_CLIENT.newWebSocketBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .buildAsync(URI.create(wsUrl), listener);

            future.whenComplete((ws, error) -> {
                // An attempt made stale by disconnect() and a new connect() leaves the new
                // attempt's state alone: its failure schedules nothing and its socket is closed.
                boolean stale = listener != currentListener;
                // Cleared first in every branch of a current attempt, so connect() can start a new
                // attempt after a failure.
                if (!stale) connecting = false;
                if (error != null) {
                    LOGGER.error("WebSocket connection failed: {}", error.getMessage());
                    if (!stale) scheduleReconnect();
                } else if (!connectRequested || stale) {
                    // le disconnect a ete appele pendant la connexion : on
                    // ferme la socket fraichement ouverte au lieu de reconnecter
                    LOGGER.debug("Connexion aboutie apres un disconnect, fermeture");
                    try {
                        ws.sendClose(WebSocket.NORMAL_CLOSURE, "Connexion annulee");
                    } catch (Exception e) {
                        // best effort
                    }
                } else {
                    // Set only after the handshake succeeds. Until then enqueue sees null and
                    // refuses to send, so auth is the first traffic.
                    webSocket = ws; // assignation seulement une fois complete
                    currentBackoffMs = INITIAL_BACKOFF_MS; // reset du backoff
                    LOGGER.info("Connected to LWR server");
                    startHeartbeat(); // demarrage heartbeat
                    MojangAuth.authenticate(); // authentification Mojang
                }
            });
        } catch (Exception e) {
            connecting = false;
            LOGGER.error("Failed to initiate WebSocket connection: {}", e.getMessage());
            scheduleReconnect();
        }
    }

    /**
     * planifie une reconnexion avec un backoff exponentiel.
     * no-op si disconnect() a ete appele
     */
    private static void scheduleReconnect() {
        if (!connectRequested) {
            return;
        }

        // Any earlier pending attempt is cancelled, so at most one reconnect is ever scheduled.
        cancelReconnect();

        LOGGER.info("Reconnecting in {} ms", currentBackoffMs);
        // doConnect runs on the executor thread, outside the class lock held by connect() and
        // disconnect().
        reconnectTask = EXECUTOR.schedule(NetworkManager::doConnect, currentBackoffMs, TimeUnit.MILLISECONDS);

        // backoff
        currentBackoffMs = Math.min(currentBackoffMs * 2, MAX_BACKOFF_MS);
    }

    private static void cancelReconnect() {
        final ScheduledFuture<?> task = reconnectTask;
        if (task != null) {
            task.cancel(false);
            reconnectTask = null;
        }
    }

    /**
     * Heartbeat
     */
    private static void startHeartbeat() {
        cancelHeartbeat();
        // The first beat comes 5000 ms after connecting, then one every 5000 ms. The exception is
        // caught because an uncaught one would stop all later runs of this fixed-rate task.
        heartbeatTask = EXECUTOR.scheduleAtFixedRate(
            () -> {
                try {
                    sendHeartbeat();
                } catch (Exception e) {
                    LOGGER.error("Error in heartbeat: {}", e.getMessage());
                }
            },
            HEARTBEAT_INTERVAL_MS,
            HEARTBEAT_INTERVAL_MS,
            TimeUnit.MILLISECONDS
        );
    }

    private static void cancelHeartbeat() {
        final ScheduledFuture<?> task = heartbeatTask;
        if (task != null) {
            task.cancel(false);
            heartbeatTask = null;
        }
    }

    /**
     * statistiques jointes au heartbeat
     */
    @Nullable
    public static Supplier<JsonObject> statsSupplier = null;

    private static void sendHeartbeat() {
        if (!isConnected()) {
            return;
        }

        // l'acces au joueur cote client MC n'est pas thread-safe :
        // le snapshot JSON est construit sur le thread client
        // puis envoyé immédiatement.
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.execute(() -> {
            LocalPlayer player = minecraft.f_91074_;
            // No heartbeat is sent while there is no local player.
            if (player == null) {
                return;
            }

            JsonObject payload = new JsonObject();
            payload.addProperty("timestamp", System.currentTimeMillis());

            ResourceKey<Level> dimension = player.m_9236_().m_46472_();
            payload.addProperty("dimension", dimension.m_135782_().toString());

            // position
            JsonObject position = new JsonObject();
            position.addProperty("x", player.m_20185_());
            position.addProperty("y", player.m_20186_());
            position.addProperty("z", player.m_20189_());
            payload.add("position", position);

            payload.addProperty("health", player.m_21223_());
            payload.addProperty("yaw", player.m_146908_());
            payload.addProperty("pitch", player.m_146909_());

            // statistiques luckyBlock Opened et deaths
            int luckyBlocksOpened = 0;
            int deaths = 0;
            // somme permil et nombre d'echantillons ; -1 = pas de luck,
            // les champs ne sont alors pas envoyes
            long luckPermilSum = -1L;
            long luckSampleCount = -1L;
            Supplier<JsonObject> supplier = statsSupplier;
            if (supplier != null) {
                // If a stat has the wrong JSON type, the exception is caught. Values read before
                // it keep their new value, and the rest keep their defaults.
                try {
                    JsonObject stats = supplier.get();
                    if (stats != null) {
                        if (stats.has("luckyBlocksOpened")) {
                            luckyBlocksOpened = stats.get("luckyBlocksOpened").getAsInt();
                        }
                        if (stats.has("deaths")) {
                            deaths = stats.get("deaths").getAsInt();
                        }
                        if (stats.has("luckPermilSum") && stats.has("luckSampleCount")) {
                            luckPermilSum = stats.get("luckPermilSum").getAsLong();
                            luckSampleCount = stats.get("luckSampleCount").getAsLong();
                        }
                    }
                } catch (Exception e) {
                    LOGGER.debug("Error getting stats from supplier: {}", e.getMessage());
                }
            }
            payload.addProperty("luckyBlocksOpened", luckyBlocksOpened);
            payload.addProperty("deaths", deaths);
            if (luckPermilSum >= 0 && luckSampleCount >= 0) {
                payload.addProperty("luckPermilSum", luckPermilSum);
                payload.addProperty("luckSampleCount", luckSampleCount);
            }

            send("HEARTBEAT", payload);
        });
    }

    private static void handleMessage(String json) {
        try {
            JsonObject message = JsonParser.parseString(json).getAsJsonObject();
            // A message without "type" throws here, so it is logged and dropped before any handler
            // sees it.
            String type = message.get("type").getAsString();
            // A "payload" that is not a JSON object also throws and drops the whole message.
            JsonObject payload = message.has("payload") ? message.getAsJsonObject("payload") : new JsonObject();

            // le payload AUTH_SUCCESS contient le jeton : il n'est pas journalise
            LOGGER.debug("Received: {} {}", type, "AUTH_SUCCESS".equals(type) ? "<redacted>" : payload);

            // AUTH_SUCCESS/FAILURE
            if ("AUTH_SUCCESS".equals(type)) {
                handleAuthSuccess(payload);
            } else if ("AUTH_FAILURE".equals(type)) {
                handleAuthFailure(payload);
            }

            // dispatch aux gestionnaires enregistres
            dispatchMessage(type, payload);

        } catch (Exception e) {
            LOGGER.error("Failed to parse message: {} - {}", json, e.getMessage());
        }
    }

    private static void dispatchMessage(String type, JsonObject payload) {
        final List<Consumer<JsonObject>> registered = handlers.get(type);
        if (registered == null || registered.isEmpty()) {
            return;
        }
        // les gestionnaires s'executent sur le thread client de Minecraft
        Minecraft.m_91087_().execute(() -> {
            // The list is a CopyOnWriteArrayList, so on()/off() calls during dispatch do not
            // disturb this loop. The loop sees the handlers registered when iteration started.
            for (Consumer<JsonObject> handler : registered) {
                try {
                    // One failing handler is logged and does not stop the others.
                    handler.accept(payload);
                } catch (Exception e) {
                    LOGGER.error("Error in handler for {}: {}", type, e.getMessage());
                }
            }
        });
    }

    private static void handleAuthSuccess(JsonObject payload) {
        if (payload.has("token")) {
            authToken = payload.get("token").getAsString();
        }
        // authenticated only becomes true when a "user" object is present. A token alone is stored
        // without marking the session authenticated.
        if (payload.has("user")) {
            JsonObject userObj = payload.getAsJsonObject("user");
            selfUser = GSON.fromJson(userObj, UserInfo.class);
            authenticated = true;
            // authentification reussie : on efface un eventuel bannissement
            BanState.clear();
            LOGGER.info("Authenticated as: {}", selfUser);
            // rafraichit l'etat du compte
            AccountState.refresh();
        }
    }

    private static void handleAuthFailure(JsonObject payload) {
        authenticated = false;
        selfUser = null;
        authToken = null;
        AccountState.clear();
        String reason = payload.has("reason") ? payload.get("reason").getAsString() : "Unknown";
        // The code is an empty string when "code" is absent or JSON null, and the log below then
        // prints "no code".
        String code = (payload.has("code") && !payload.get("code").isJsonNull())
            ? payload.get("code").getAsString() : "";
        if ("BANNED".equals(code)) {
            // bannissement : on memorise l'etat local du ban
            String banReason = (payload.has("banReason") && !payload.get("banReason").isJsonNull())
                ? payload.get("banReason").getAsString() : reason;
            // expiresAt is null when "banExpiresAt" is absent or JSON null.
            Long expiresAt = (payload.has("banExpiresAt") && !payload.get("banExpiresAt").isJsonNull())
                ? payload.get("banExpiresAt").getAsLong() : null;
            BanState.set(banReason, expiresAt);
        } else {
            BanState.clear();
        }
        LOGGER.warn("Authentication failed ({}): {}", code.isEmpty() ? "no code" : code, reason);
    }

    /**
     * Ecouteur de la socket.
     */
    private static class WebSocketListener implements WebSocket.Listener {

        @Override
        public void onOpen(WebSocket webSocket) {
            LOGGER.debug("WebSocket opened");
            // The listener receives one message per request(1). Every callback below asks for the
            // next one, or delivery would stop.
            webSocket.request(1);
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            // Fragments are appended until last is true, then the buffer is emptied before
            // handling. Callbacks for one socket come in sequence, so fragments do not interleave.
            frameBuffer.append(data);
            if (last) {
                String message = frameBuffer.toString();
                frameBuffer.setLength(0);
                handleMessage(message);
            }
            webSocket.request(1);
            // Returning null tells the WebSocket that the data may be released as soon as this
            // method returns.
            return null;
        }

        @Override
        public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
            LOGGER.debug("Received unexpected binary message");
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onPing(WebSocket webSocket, ByteBuffer message) {
            LOGGER.debug("Received ping");
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onPong(WebSocket webSocket, ByteBuffer message) {
            LOGGER.debug("Received pong");
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            LOGGER.info("WebSocket closed: {} - {}", statusCode, reason);
            // The close of a socket dropped by disconnect() leaves the newer session alone.
            if (this != currentListener) return null;
            // The heartbeat and send queue are cleared, but connectRequested is kept, so an
            // unexpected close leads to a reconnect with the current backoff.
            NetworkManager.webSocket = null;
            authenticated = false;
            cancelHeartbeat();
            resetSendQueue();
            // reconnexion seulement si une connexion est demandee
            if (connectRequested) {
                scheduleReconnect();
            }
            return null;
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            LOGGER.error("WebSocket error: {}", error.getMessage());
            if (this != currentListener) return;
            NetworkManager.webSocket = null;
            authenticated = false;
            cancelHeartbeat();
            resetSendQueue();
            if (connectRequested) {
                scheduleReconnect();
            }
        }
    }
}
