/*
 * Streams the current match live over the network while LIVE_ENABLE and LIVE_DISABLE messages turn
 * it on and off. Starting resets all state and turns on PacketRecorder's live capture. It then
 * builds a world snapshot across the client and integrated-server threads and schedules flush on
 * one daemon thread. Frames passed to onFrame go into a byte-capped queue guarded by queueLock.
 * Each flush first waits for the snapshot and sends it as LIVE_SNAPSHOT. After that it drains the
 * queue into gzip-encoded, base64 LIVE_FRAME batches with a rising seq, and a per-second budget
 * limits how many messages are sent.
 */
package com.valranix.ranked.recording;

import com.google.gson.JsonObject;
import com.valranix.ranked.match.MatchData;
import com.valranix.ranked.match.MatchStateMachine;
import com.valranix.ranked.network.NetworkManager;
import com.valranix.ranked.replay.format.LwrReplayFormat;
import com.mojang.logging.LogUtils;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

public final class LiveStreamer {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Delay between the end of one flush and the start of the next (scheduleWithFixedDelay), not a
     * fixed rate.
     */
    private static final long FLUSH_INTERVAL_MS = 200L;

    /**
     * Raw payload size at which takeBatch closes a batch; a single frame larger than this still
     * goes out alone.
     */
    private static final int MAX_BATCH_RAW_BYTES = 240 * 1024;

    /**
     * Messages allowed per one-second window; a snapshot send counts against the same window as
     * batches.
     */
    private static final int MAX_BATCHES_PER_SECOND = 10;

    /**
     * Cap on the payload bytes waiting in the queue; a frame that would push the total past it is
     * dropped and counted in droppedFrames.
     */
    private static final long MAX_QUEUED_BYTES = 12L * 1024 * 1024;

    /**
     * Compressed output size after which encode starts skipping chunk packets in the snapshot.
     */
    private static final int SNAPSHOT_CHUNK_BUDGET_BYTES = 448 * 1024;

    /**
     * Smaller chunk budget tried when the first encoding exceeds MAX_SNAPSHOT_BYTES, so fewer
     * chunks are kept.
     */
    private static final int SNAPSHOT_CHUNK_BUDGET_FALLBACK_BYTES = 160 * 1024;

    private static final long SNAPSHOT_MIN_INTERVAL_MS = 30_000L;

    /**
     * Largest encoded snapshot that is sent; if even the fallback encoding is bigger, the stream
     * is closed.
     */
    private static final int MAX_SNAPSHOT_BYTES = 700 * 1024;

    private static volatile boolean active = false;

    @Nullable private static volatile String matchId = null;
    /**
     * Reset to 0 by start and taken once per encoded batch before the send, so a refused batch
     * still uses up its number.
     */
    private static volatile int sequence = 0;

    private static final ArrayDeque<Pending> queue = new ArrayDeque<>(2048);
    private static final Object queueLock = new Object();
    /**
     * Sum of payload lengths currently in queue; read and written only while holding queueLock.
     */
    private static long queuedBytes = 0L;
    private static volatile int droppedFrames = 0;

    /**
     * Written on the client thread once serialization finishes; flush takes it and clears it, or
     * puts it back if the send is refused.
     */
    @Nullable private static volatile List<Pending> pendingSnapshot = null;
    private static volatile boolean snapshotSent = false;
    private static volatile boolean snapshotFailed = false;

    /**
     * A single thread means flushes never run concurrently. Being a daemon, it does not keep the
     * JVM alive.
     */
    private static final ScheduledExecutorService EXECUTOR =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "LWRanked-Live");
                t.setDaemon(true);
                return t;
            });
    @Nullable private static volatile ScheduledFuture<?> flushTask = null;

    /**
     * The window fields are changed by flush on the executor thread and reset by start; together
     * they form a fixed one-second window, not a sliding one.
     */
    private static long windowStartedAtMs = 0L;
    private static int sentInWindow = 0;

    private LiveStreamer() {}

    /**
     * packetId is only written for FRAME_PACKET kinds; droppable marks snapshot chunk packets that
     * encode may skip over budget.
     */
    private record Pending(int kind, long t, int packetId, byte[] payload, boolean droppable) {}

    /**
     * Registers both message handlers with NetworkManager; nothing else starts a stream.
     */
    public static void init() {
        NetworkManager.on("LIVE_ENABLE", LiveStreamer::handleEnable);
        NetworkManager.on("LIVE_DISABLE", LiveStreamer::handleDisable);
        LOGGER.info("Relais direct : handlers enregistres");
    }

    public static boolean isActive() {
        return active;
    }

    /**
     * Acts only when matchId names the match MatchStateMachine reports as current. A repeated
     * enable for the live match only asks for a fresh snapshot; any other enable restarts the
     * stream.
     */
    private static void handleEnable(final JsonObject payload) {
        String requested = readMatchId(payload);
        if (requested == null) return;
        MatchData match = MatchStateMachine.getCurrentMatch();
        if (match == null || !requested.equals(match.getMatchId())) {
            LOGGER.warn("LIVE_ENABLE ignore : match {} demande, {} en cours", requested,
                    match == null ? "aucun" : match.getMatchId());
            return;
        }
        if (active && requested.equals(matchId)) {
            LOGGER.info("Direct deja ouvert : nouvel instantane demande");
            requestSnapshot();
            return;
        }
        start(requested);
    }

    /**
     * A disable without a usable matchId stops whatever stream is open; otherwise it only stops
     * the matching one.
     */
    private static void handleDisable(final JsonObject payload) {
        String requested = readMatchId(payload);
        if (requested == null || requested.equals(matchId)) stop();
    }

    /**
     * An absent key, a JSON null and an empty string all count as "no match id".
     */
    @Nullable
    private static String readMatchId(final JsonObject payload) {
        if (!payload.has("matchId") || payload.get("matchId").isJsonNull()) return null;
        String value = payload.get("matchId").getAsString();
        return value.isEmpty() ? null : value;
    }

    /**
     * Capture is turned on only after active is true, so onFrame does not discard the first
     * frames. The snapshot is requested before flushing is scheduled, because flush holds back
     * batches until the snapshot has gone.
     */
    private static void start(final String newMatchId) {
        // A stream still open for another match is closed first, so its flush task is cancelled.
        stop();
        LOGGER.info("Ouverture du direct pour le match {}", newMatchId);
        matchId = newMatchId;
        sequence = 0;
        droppedFrames = 0;
        snapshotSent = false;
        snapshotFailed = false;
        pendingSnapshot = null;
        windowStartedAtMs = 0L;
        sentInWindow = 0;
        synchronized (queueLock) {
            queue.clear();
            queuedBytes = 0L;
        }
        // Hands the server's current match time to PacketRecorder before any live frame is
        // recorded.
        PacketRecorder.anchorForLive(MatchStateMachine.getServerMatchTimeMs());
        active = true;
        PacketRecorder.setLiveCapture(true);
        requestSnapshot();
        flushTask = EXECUTOR.scheduleWithFixedDelay(LiveStreamer::flush,
                FLUSH_INTERVAL_MS, FLUSH_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * Does nothing when not streaming. active is cleared first so onFrame stops queueing.
     * cancel(false) lets a flush already running finish, and that flush then sees active false or
     * a null matchId. snapshotFailed is left as is; start and requestSnapshot reset it.
     */
    public static void stop() {
        if (!active) return;
        LOGGER.info("Fermeture du direct pour le match {} ({} trames perdues)", matchId, droppedFrames);
        active = false;
        PacketRecorder.setLiveCapture(false);
        ScheduledFuture<?> task = flushTask;
        if (task != null) {
            task.cancel(false);
            flushTask = null;
        }
        matchId = null;
        pendingSnapshot = null;
        snapshotSent = false;
        synchronized (queueLock) {
            queue.clear();
            queuedBytes = 0L;
        }
    }

    /**
     * Frames from here are never droppable. Example: with queuedBytes at 12 MiB minus 100 bytes, a
     * 200-byte payload is rejected whole, while a 50-byte one is queued.
     */
    static void onFrame(final int kind, final long timeMs, final int packetId, final byte[] payload) {
        if (!active) return;
        synchronized (queueLock) {
            if (queuedBytes + payload.length > MAX_QUEUED_BYTES) {
                droppedFrames++;
                return;
            }
            queue.add(new Pending(kind, timeMs, packetId, payload, false));
            queuedBytes += payload.length;
        }
    }

    /**
     * Works in three hops. The client thread reads the integrated server and the UUID of
     * mc.f_91074_. The server thread builds the server half. The client thread then adds its half
     * and serializes the result. Any failure sets snapshotFailed, which the next flush turns into
     * stop; success publishes pendingSnapshot.
     */
    private static void requestSnapshot() {
        snapshotSent = false;
        snapshotFailed = false;
        pendingSnapshot = null;
        PacketRecorder.requestFullSelfSample();
        Minecraft mc = Minecraft.m_91087_();
        mc.execute(() -> {
            MinecraftServer server = mc.m_91092_();
            if (server == null || mc.f_91074_ == null) {
                LOGGER.error("Instantane de direct impossible : pas de serveur integre");
                snapshotFailed = true;
                return;
            }
            UUID uuid = mc.f_91074_.m_20148_();
            server.execute(() -> {
                List<Packet<?>> serverPart;
                try {
                    ServerPlayer serverPlayer = server.m_6846_().m_11259_(uuid);
                    serverPart = WorldSnapshot.serverPart(server, serverPlayer);
                } catch (Exception e) {
                    LOGGER.error("Moitie serveur de l'instantane de direct en echec", e);
                    snapshotFailed = true;
                    return;
                }
                mc.execute(() -> {
                    List<Packet<?>> packets = new ArrayList<>(serverPart);
                    try {
                        WorldSnapshot.clientPart(mc, packets);
                    } catch (Exception clientException) {
                        LOGGER.error("Moitie client de l'instantane de direct en echec", clientException);
                        snapshotFailed = true;
                        return;
                    }
                    pendingSnapshot = serializeSnapshot(packets);
                    LOGGER.info("Instantane de direct pret : {} paquets", packets.size());
                });
            });
        });
    }

    /**
     * Every frame gets the same time from PacketRecorder.elapsedMs(), so inside a batch the
     * snapshot packets have zero deltas between them. Each packet is written into its own
     * temporary buffer, released in finally even when writing throws. A packet that fails to
     * serialize is logged and left out.
     */
    private static List<Pending> serializeSnapshot(final List<Packet<?>> packets) {
        long now = PacketRecorder.elapsedMs();
        List<Pending> frames = new ArrayList<>(packets.size());
        for (Packet<?> packet : packets) {
            int id = ConnectionProtocol.PLAY.m_264521_(PacketFlow.CLIENTBOUND, packet);
            // Packets for which the PLAY protocol lookup gives a negative id cannot be framed and
            // are skipped.
            if (id < 0) continue;
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            try {
                packet.m_5779_(buf);
                byte[] payload = new byte[buf.readableBytes()];
                buf.readBytes(payload);
                // Les chunks peuvent etre ecartes si l'instantane depasse son budget.
                frames.add(new Pending(LwrReplayFormat.FRAME_PACKET, now, id, payload,
                        packet instanceof ClientboundLevelChunkWithLightPacket));
            } catch (Exception e) {
                LOGGER.warn("Paquet d'instantane non serialisable ({}) : {}",
                        packet.getClass().getSimpleName(), e.toString());
            } finally {
                buf.release();
            }
        }
        return frames;
    }

    /**
     * Until the snapshot has gone, no batch is sent and live frames keep piling up in the queue.
     * Exceptions are caught here because a scheduled task that throws gets no further runs.
     */
    private static void flush() {
        if (!active) return;
        try {
            if (!snapshotSent) {
                sendSnapshot();
                return;
            }
            sendBatches();
        } catch (Exception e) {
            LOGGER.error("Envoi du direct interrompu : {}", e.toString());
        }
    }

    /**
     * A null pendingSnapshot means it is still being built, and flush simply tries again next
     * time. Example: a first encoding of 900 KiB is retried at the 160 KiB chunk budget; if that
     * is still over 700 KiB, the stream closes.
     */
    private static void sendSnapshot() {
        if (snapshotFailed) {
            LOGGER.error("Instantane indisponible : le direct est referme");
            stop();
            return;
        }
        List<Pending> snapshot = pendingSnapshot;
        if (snapshot == null) return;
        pendingSnapshot = null;

        byte[] encoded = encode(snapshot, SNAPSHOT_CHUNK_BUDGET_BYTES);
        if (encoded.length > MAX_SNAPSHOT_BYTES) {
            LOGGER.warn("Instantane de direct trop lourd ({} Ko) : nouvel essai a budget reduit",
                    encoded.length / 1024);
            encoded = encode(snapshot, SNAPSHOT_CHUNK_BUDGET_FALLBACK_BYTES);
        }
        if (encoded.length > MAX_SNAPSHOT_BYTES) {
            LOGGER.error("Instantane de direct impossible a transporter ({} Ko) : direct referme",
                    encoded.length / 1024);
            stop();
            return;
        }

        // matchId can turn null if stop ran on another thread during encoding.
        String id = matchId;
        if (id == null) return;
        JsonObject payload = new JsonObject();
        payload.addProperty("matchId", id);
        payload.addProperty("dataBase64", Base64.getEncoder().encodeToString(encoded));
        if (!NetworkManager.sendBestEffort("LIVE_SNAPSHOT", payload)) {
            // Kept for the next flush, unless a newer snapshot is already waiting.
            if (pendingSnapshot == null) pendingSnapshot = snapshot;
            LOGGER.info("Instantane de direct reporte : file d'emission chargee");
            return;
        }
        noteSend();
        snapshotSent = true;
        LOGGER.info("Instantane de direct envoye : {} Ko", encoded.length / 1024);
    }

    /**
     * Sends batches until the per-second budget runs out, the queue is empty or a send is refused.
     * A refused batch has already left the queue, so its frames are lost.
     */
    private static void sendBatches() {
        String id = matchId;
        if (id == null) return;
        while (budgetAllowsOneMore()) {
            List<Pending> batch = takeBatch();
            if (batch.isEmpty()) return;
            // No chunk budget applies: queued frames are never droppable, so every frame is
            // written.
            byte[] encoded = encode(batch, Integer.MAX_VALUE);
            // An empty result means encoding failed; that batch is dropped and the loop moves on.
            if (encoded.length == 0) continue;
            JsonObject payload = new JsonObject();
            payload.addProperty("matchId", id);
            payload.addProperty("seq", sequence++);
            payload.addProperty("dataBase64", Base64.getEncoder().encodeToString(encoded));
            if (!NetworkManager.sendBestEffort("LIVE_FRAME", payload)) {
                LOGGER.debug("Lot de direct abandonne : file d'emission chargee");
                return;
            }
            noteSend();
        }
    }

    /**
     * The first frame is always taken, even if it is over the cap. Example: queued payloads of 200
     * KiB then 50 KiB give a batch of just the 200 KiB frame. Payloads of 100, 100 and 40 KiB
     * reach exactly 240 KiB and stop there.
     */
    private static List<Pending> takeBatch() {
        List<Pending> batch = new ArrayList<>(256);
        int raw = 0;
        synchronized (queueLock) {
            while (!queue.isEmpty()) {
                Pending head = queue.peekFirst();
                if (!batch.isEmpty() && raw + head.payload.length > MAX_BATCH_RAW_BYTES) break;
                queue.removeFirst();
                queuedBytes -= head.payload.length;
                batch.add(head);
                raw += head.payload.length;
                if (raw >= MAX_BATCH_RAW_BYTES) break;
            }
        }
        return batch;
    }

    /**
     * The first call after start finds windowStartedAtMs at 0 and opens a new window.
     */
    private static boolean budgetAllowsOneMore() {
        long now = System.currentTimeMillis();
        if (now - windowStartedAtMs >= 1000L) {
            windowStartedAtMs = now;
            sentInWindow = 0;
        }
        return sentInWindow < MAX_BATCHES_PER_SECOND;
    }

    private static void noteSend() {
        sentInWindow++;
    }

    /**
     * Each frame is a varint kind, a varint time delta, a varint packetId for FRAME_PACKET only, a
     * varint length and the payload, all inside one gzip stream at best compression. The anonymous
     * subclass sets the level through the protected deflater def.
     */
    private static byte[] encode(final List<Pending> frames, final int chunkBudget) {
        LwrReplayFormat.Buffer buffer = new LwrReplayFormat.Buffer(64 * 1024);
        int dropped = 0;
        try (GZIPOutputStream gzip = new GZIPOutputStream(buffer, 16 * 1024) {
            {
                def.setLevel(Deflater.BEST_COMPRESSION);
            }
        }) {
            long previousTimeMs = 0L;
            for (Pending frame : frames) {
                // buffer.size() counts only the compressed bytes gzip has flushed so far, so the
                // budget check lags the input. Frames that are not droppable are always written,
                // so the result can still exceed the budget.
                if (frame.droppable && buffer.size() >= chunkBudget) {
                    dropped++;
                    continue;
                }
                // Deltas are measured from the latest time seen, starting at 0, so the first delta
                // is the absolute time. Example: times 1000, 1200, 1150 give deltas 1000, 200, 0.
                long delta = Math.max(0L, frame.t - previousTimeMs);
                previousTimeMs = Math.max(previousTimeMs, frame.t);
                LwrReplayFormat.writeVarInt(gzip, frame.kind);
                LwrReplayFormat.writeVarInt(gzip, (int) Math.min(delta, Integer.MAX_VALUE));
                if (frame.kind == LwrReplayFormat.FRAME_PACKET) {
                    LwrReplayFormat.writeVarInt(gzip, frame.packetId);
                }
                LwrReplayFormat.writeVarInt(gzip, frame.payload.length);
                gzip.write(frame.payload);
            }
        } catch (IOException e) {
            LOGGER.error("Codage d'un lot de direct en echec : {}", e.toString());
            return new byte[0];
        }
        if (dropped > 0) {
            LOGGER.info("Instantane de direct : {} chunks lointains ecartes pour tenir dans une trame WebSocket",
                    dropped);
        }
        return buffer.toByteArray();
    }
}
