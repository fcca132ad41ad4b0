/*
 * Records a match replay by turning received clientbound packets, per-tick samples of the local
 * player and labelled markers into timestamped frames. Every frame passes through emit, which
 * queues it under queueLock while recording and always hands it to LiveStreamer. A single daemon
 * thread drains the queue every 50 ms into two PacketStreamWriters: "main" gets every frame and
 * "self" gets only the non-packet frames. An entry snapshot of the world, built asynchronously on
 * the client and server threads, must be written before any queued frame, so drains put frames
 * back until it is ready. start and stop bracket a recording, and stop ends with a final drain,
 * finishes both streams and sends REPLAY_END.
 */
package com.valranix.ranked.recording;

import com.google.gson.JsonObject;
import com.valranix.ranked.match.MatchData;
import com.valranix.ranked.match.MatchStateMachine;
import com.valranix.ranked.network.NetworkManager;
import com.valranix.ranked.replay.format.LwrReplayFormat;
import com.valranix.ranked.replay.format.SelfState;
import com.valranix.ranked.sync.DropSyncManager;
import com.mojang.logging.LogUtils;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundDisconnectPacket;
import net.minecraft.network.protocol.game.ClientboundKeepAlivePacket;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.network.protocol.game.ClientboundPingPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerChatPacket;
import net.minecraft.network.protocol.game.ClientboundResourcePackPacket;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateAdvancementsPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.AdvancementEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Enregistreur du replay, format v5 : les paquets recus et les echantillons
 * du joueur local sont ecrits dans deux flux, "main" et "self", apres un
 * instantane d'entree du monde.
 */
@Mod.EventBusSubscriber(modid = "lwranked", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PacketRecorder {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Au-dela, la capture des paquets s'arrete ; le reste continue. */
    private static final long MAX_COMPRESSED_BYTES = 768L << 20;

    /** Plafond du tampon memoire : au-dela, les trames sont perdues. */
    private static final long MAX_QUEUED_BYTES = 48L << 20;

    /**
     * Fixed delay between two drains; whatever piles up in that window counts against
     * MAX_QUEUED_BYTES (48 MiB, 48L << 20), and MAX_COMPRESSED_BYTES is 768 MiB (768L << 20) of
     * main-stream output.
     */
    private static final long DRAIN_INTERVAL_MS = 50L;

    // --- Etat de session ---

    private static volatile boolean recording = false;
    /**
     * Capture en direct : les trames vont aussi au streamer, meme sans
     * ecriture disque quand {@link #recording} est faux.
     */
    private static volatile boolean liveActive = false;
    /** recording || liveActive — ce que testent les hooks de capture. */
    private static volatile boolean capturing = false;
    // Plafond de volume atteint : les paquets ne sont plus ecrits, les
    // echantillons et les marqueurs continuent.
    private static volatile boolean packetBudgetExhausted = false;
    /**
     * Set by start and cleared by stop; it names both writers and is sent as the id in REPLAY_END.
     */
    @Nullable
    private static volatile String matchId = null;
    /**
     * Every frame time is milliseconds since this origin; it is read by now() and written into the
     * header.
     */
    private static volatile long originEpochMs = 0;
    /**
     * Vrai si {@link #originEpochMs} vient de l'heure de depart fournie par
     * le serveur ; faux si on horodate sur l'horloge locale, par secours.
     */
    private static volatile boolean serverAnchored = false;
    /**
     * Receives every frame kind, including the snapshot; readers copy it to a local first because
     * stop sets it to null.
     */
    @Nullable
    private static volatile PacketStreamWriter mainStream = null;
    /**
     * Receives markers and self samples but never packet frames.
     */
    @Nullable
    private static volatile PacketStreamWriter selfStream = null;
    /**
     * null means the snapshot is not built yet and drains must wait; every failure path stores an
     * empty list instead so the wait ends.
     */
    @Nullable
    private static volatile List<Frame> snapshotFrames = null;
    /**
     * Becomes true once drainLocked has written the snapshot, so it is written at most once per
     * recording.
     */
    private static volatile boolean snapshotWritten = false;
    /**
     * Compressed size of the main stream right after the snapshot; stop subtracts it to size the
     * steady-state rate.
     */
    private static volatile long snapshotBytes = 0;
    /**
     * Any failed snapshot half sets this, and stop then withholds REPLAY_END.
     */
    private static volatile boolean snapshotFailed = false;

    // --- File de flux ---

    private record Frame(int kind, long t, int packetId, byte[] payload) {}

    /**
     * Frames waiting for the drain thread, in emit order; guarded by queueLock.
     */
    private static final List<Frame> queue = new ArrayList<>(4096);
    private static final Object queueLock = new Object();
    /**
     * Sum of payload lengths currently in the queue, checked by enqueue and reset to 0 on every
     * drain.
     */
    private static long queuedBytes = 0;
    /**
     * Frames refused by enqueue because of the queue cap; reported in the REPLAY_END log.
     */
    private static volatile int droppedFrames = 0;

    /**
     * A single thread means two scheduled drains never run at the same time; a daemon thread does
     * not keep the JVM alive on exit.
     */
    private static final ScheduledExecutorService EXECUTOR =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "LWRanked-Recorder");
                t.setDaemon(true);
                return t;
            });

    /**
     * Handle of the periodic drain, kept so stop can cancel it.
     */
    @Nullable
    private static ScheduledFuture<?> drainTask = null;

    /**
     * Cached local player id, filled by buildSnapshot or lazily by isLocalPlayer, and cleared by
     * stop.
     */
    @Nullable
    private static volatile UUID localPlayerUuid = null;

    // --- Etat du tracker de vie ---

    private static final AtomicInteger recordedDeaths = new AtomicInteger(0);
    /**
     * One stored stack per slot from the last equipment block sent; a null entry forces the next
     * sample to report equipment.
     */
    private static final ItemStack[] lastEquipment = new ItemStack[SelfState.SLOTS.length];
    /**
     * NaN, -1 and Integer.MIN_VALUE act as "nothing sent yet": NaN never compares equal, so the
     * first sample after a reset always carries vitals.
     */
    private static float lastHealth = Float.NaN;
    private static float lastAbsorption = Float.NaN;
    private static int lastFood = -1;
    private static int lastAir = Integer.MIN_VALUE;
    private static int lastXpLevel = -1;
    private static float lastXpProgress = Float.NaN;
    @Nullable
    private static String lastDimension = null;
    @Nullable
    private static List<MobEffectInstance> lastEffects = null;
    /**
     * Previous-sample values used to detect rising edges of the swing, hurt and death events.
     */
    private static boolean wasSwinging = false;
    private static int lastHurtTime = 0;
    private static boolean wasDead = false;
    /**
     * Baseline for lucky-block markers; resetSelfTracking copies the current counter so blocks
     * opened before start are not marked.
     */
    private static int lastLuckyBlockCount = 0;

    private PacketRecorder() {}

    // --- API publique ---

    public static void start(String newMatchId, long serverStartEpochMs) {
        // A second start first stops the running recording, so its streams are finished and
        // REPLAY_END is sent before the shared state is overwritten.
        if (recording) {
            LOGGER.warn("Enregistrement deja en cours, arret du precedent");
            stop();
        }
        LOGGER.info("Demarrage de l'enregistrement v5 pour le match {}", newMatchId);
        matchId = newMatchId;
        // A start time of 0 or less means the server gave none, and the local clock becomes the
        // origin instead.
        serverAnchored = serverStartEpochMs > 0L;
        originEpochMs = serverAnchored ? serverStartEpochMs : System.currentTimeMillis();
        packetBudgetExhausted = false;
        snapshotFrames = null;
        snapshotWritten = false;
        snapshotFailed = false;
        snapshotBytes = 0;
        droppedFrames = 0;
        rejectedChunks = 0;
        recordedDeaths.set(0);
        // Clearing the "last sent" values makes the first self sample of the match a complete one.
        resetSelfTracking();
        synchronized (queueLock) {
            queue.clear();
            queuedBytes = 0;
        }

        // The header is built only after originEpochMs and serverAnchored are set, because it
        // records both; the two streams share the same header.
        String header = buildHeaderJson(newMatchId);
        mainStream = new PacketStreamWriter(newMatchId, "main", header);
        selfStream = new PacketStreamWriter(newMatchId, "self", header);

        // recording must be true before the MATCH_START marker, otherwise marker sees capturing
        // false and drops it.
        recording = true;
        refreshCapturing();
        marker("MATCH_START", "Depart");
        // Returns at once; the snapshot arrives later through snapshotFrames, while drains keep
        // queued frames waiting.
        buildSnapshot();

        // The first drain runs 50 ms after start, then 50 ms after each previous drain ends.
        drainTask = EXECUTOR.scheduleWithFixedDelay(PacketRecorder::drain,
                DRAIN_INTERVAL_MS, DRAIN_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    public static void stop() {
        if (!recording) {
            return;
        }
        LOGGER.info("Arret de l'enregistrement v5");
        // Le marqueur de fin doit partir tant que l'enregistrement est actif,
        // sinon emit() ne le met pas en file.
        marker("MATCH_END", "Fin");
        // Packet, sample and marker frames stop entering the disk queue from here on; LiveStreamer
        // still gets them while live capture is on.
        recording = false;
        refreshCapturing();

        // cancel(false) does not interrupt a drain already running, and the final drain below
        // waits for it on drainLock.
        if (drainTask != null) {
            drainTask.cancel(false);
            drainTask = null;
        }
        // Final flush, which writes MATCH_END and anything queued since the last scheduled drain.
        drain();

        PacketStreamWriter main = mainStream;
        PacketStreamWriter self = selfStream;
        if (main != null) {
            main.finish();
        }
        if (self != null) {
            self.finish();
        }

        // Le replay n'est annonce que si l'instantane a reussi et qu'au moins
        // un morceau existe.
        String id = matchId;
        // REPLAY_END needs a match id, at least one written main chunk and a snapshot that did not
        // fail.
        boolean usable = id != null && main != null && main.chunkCount() > 0 && !snapshotFailed;
        if (usable && NetworkManager.isConnected()) {
            JsonObject payload = new JsonObject();
            payload.addProperty("matchId", id);
            payload.addProperty("totalChunks", main.chunkCount());
            payload.addProperty("eventCount", main.frameCount());
            payload.addProperty("sha256", main.sha256Hex());
            payload.addProperty("formatVersion", LwrReplayFormat.FORMAT_VERSION);
            // Self fields are added only when the self stream wrote chunks without breaking, so a
            // replay can be announced with the main stream alone.
            if (self != null && !self.isBroken() && self.chunkCount() > 0) {
                payload.addProperty("selfTotalChunks", self.chunkCount());
                payload.addProperty("selfSha256", self.sha256Hex());
            }
            NetworkManager.send("REPLAY_END", payload);
            if (rejectedChunks > 0) {
                LOGGER.error("{} morceau(x) refuse(s) par le serveur : l'assemblage va echouer et ce replay sera perdu",
                        rejectedChunks);
            }
            // Dimensionnement : le taux se calcule sur le regime etabli,
            // instantane deduit, puis s'extrapole a 2 h.
            long elapsedMs = Math.max(1, elapsedMs());
            // Example: 30 MiB compressed, a 6 MiB snapshot and 12 minutes elapsed give 24 MiB
            // steady, 2.00 MiB/min, and 6 + 2.00 × 120 = 246 MiB for two hours.
            long steady = Math.max(0, main.compressedBytes() - snapshotBytes);
            double minutes = elapsedMs / 60000.0;
            // Below 0.01 minutes (0.6 s) the rate is reported as 0 rather than divided by a
            // near-zero time.
            double mbPerMin = minutes > 0.01 ? (steady / 1048576.0) / minutes : 0.0;
            LOGGER.info("REPLAY_END v5 : {} morceaux / {} trames / {} Ko (principal), {} morceaux / {} Ko (self), {} trames perdues",
                    main.chunkCount(), main.frameCount(), main.compressedBytes() / 1024,
                    self == null ? 0 : self.chunkCount(),
                    self == null ? 0 : self.compressedBytes() / 1024, droppedFrames);
            LOGGER.info("Dimensionnement : instantane {} Ko, regime etabli {} Ko en {} min, soit {} Mo/min — extrapole a {} Mo pour 2 h",
                    snapshotBytes / 1024, steady / 1024,
                    String.format(java.util.Locale.ROOT, "%.1f", minutes),
                    String.format(java.util.Locale.ROOT, "%.2f", mbPerMin),
                    String.format(java.util.Locale.ROOT, "%.0f", (snapshotBytes / 1048576.0) + mbPerMin * 120.0));
        } else {
            // Also reached when usable is true but the network is not connected.
            LOGGER.warn("Aucun replay televerse pour le match {} (instantane={}, morceaux={})",
                    id, snapshotFailed ? "echec" : "ok", main == null ? 0 : main.chunkCount());
        }

        // Reset so the next start, or a live capture, finds no leftover streams, snapshot or
        // cached player id.
        matchId = null;
        mainStream = null;
        selfStream = null;
        snapshotFrames = null;
        localPlayerUuid = null;
        synchronized (queueLock) {
            queue.clear();
            queuedBytes = 0;
        }
    }

    public static boolean isRecording() { return recording; }

    /**
     * Vrai aussi en capture en direct : les points d'entree de capture
     * doivent tourner pour que les trames atteignent le streamer, meme quand
     * rien n'est ecrit en local.
     */
    public static boolean isCapturing() { return capturing; }

    /**
     * Ouvre ou ferme la capture en direct. Ne touche que {@link #capturing},
     * jamais {@link #recording}.
     */
    static void setLiveCapture(boolean value) {
        // Only the live flag changes; capturing is then recomputed from both flags.
        liveActive = value;
        refreshCapturing();
    }

    /**
     * Ancre l'horloge pour le direct. Sans effet pendant un enregistrement.
     */
    static void anchorForLive(long epochMs) {
        // During a recording the recording's origin is kept, so live frames share its timeline.
        if (recording) {
            return;
        }
        // Same rule as start: 0 or less falls back to the local clock.
        serverAnchored = epochMs > 0L;
        originEpochMs = serverAnchored ? epochMs : System.currentTimeMillis();
    }

    /**
     * Force le prochain echantillon de soi a etre complet.
     */
    static void requestFullSelfSample() {
        // Consumed by the next sampleSelf, which sends vitals, equipment, effects and dimension
        // even if none changed.
        forceFullSelf = true;
    }

    private static void refreshCapturing() {
        // Recomputed whenever either flag changes, so the hooks test a single volatile.
        capturing = recording || liveActive;
    }

    /**
     * Reset by start and logged at stop, because a refused chunk makes the replay fail to
     * assemble.
     */
    private static volatile int rejectedChunks = 0;

    /**
     * Le serveur a refuse un morceau : l'incident est compte et marque dans
     * le flux.
     */
    public static void noteChunkRejected(String reason) {
        // Rejections outside a recording are neither counted nor marked.
        if (!recording) {
            return;
        }
        rejectedChunks++;
        marker("CHUNK_REJECTED", reason);
    }

    /** Volume deja compresse des deux flux. */
    public static long compressedBytes() {
        // Both fields are copied to locals since stop may set them to null between the check and
        // the call.
        PacketStreamWriter main = mainStream;
        PacketStreamWriter self = selfStream;
        return (main == null ? 0 : main.compressedBytes())
                + (self == null ? 0 : self.compressedBytes());
    }

    // --- Hooks d'interception ---

    public static void onInboundPacket(PacketFlow receiving, Packet<?> packet) {
        // Only packets arriving at the client are recorded; outbound traffic is ignored.
        if (!capturing || receiving != PacketFlow.CLIENTBOUND) {
            return;
        }
        // Plafond atteint : la capture ne continue que pour le direct.
        if (packetBudgetExhausted && !liveActive) {
            return;
        }
        try {
            // Throwable is caught so a packet that fails to serialize is only skipped and the
            // exception never reaches the caller.
            capture(packet);
        } catch (Throwable t) {
            LOGGER.debug("Paquet non enregistre : {}", t.toString());
        }
    }

    private static void capture(Packet<?> packet) {
        // Un bundle se deplie paquet par paquet.
        if (packet instanceof net.minecraft.network.protocol.BundlePacket<?> bundle) {
            // Each sub-packet goes through the same filter and gets its own id and frame; the
            // bundle itself produces none.
            for (Packet<?> sub : bundle.m_264216_()) {
                capture(sub);
            }
            return;
        }
        if (!shouldCapture(packet)) {
            return;
        }
        // A packet with no PLAY clientbound id (negative result) cannot be replayed and is
        // skipped.
        int id = ConnectionProtocol.PLAY.m_264521_(PacketFlow.CLIENTBOUND, packet);
        if (id < 0) {
            return;
        }
        // The marker is emitted before the packet frame; List.sort is stable, so the marker stays
        // ahead of the packet even when both carry the same millisecond.
        if (packet instanceof ClientboundLoginPacket
                || packet instanceof ClientboundRespawnPacket) {
            marker("RESTART", "Nouveau monde");
        }
        // A fresh buffer per packet; the finally releases it even if encoding throws.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        byte[] payload;
        try {
            packet.m_5779_(buf);
            payload = new byte[buf.readableBytes()];
            buf.readBytes(payload);
        } finally {
            buf.release();
        }
        emit(LwrReplayFormat.FRAME_PACKET, now(), id, payload);
    }

    /**
     * Aiguillage d'une trame vers la file disque et le streamer en direct.
     */
    private static void emit(int kind, long timeMs, int packetId, byte[] payload) {
        // Au plafond, seuls les paquets (kind 1) cessent d'aller sur disque.
        if (recording && (!packetBudgetExhausted || kind != LwrReplayFormat.FRAME_PACKET)) {
            // On budget exhaustion packet frames stop here, while samples and markers are still
            // queued.
            enqueue(new Frame(kind, timeMs, packetId, payload));
        }
        // Every emitted frame reaches LiveStreamer whether or not it was queued for disk.
        LiveStreamer.onFrame(kind, timeMs, packetId, payload);
    }

    /**
     * Set by requestFullSelfSample from any thread and cleared by the sampling thread, hence
     * volatile.
     */
    private static volatile boolean forceFullSelf = false;

    /**
     * Each excluded type returns false explicitly; any other packet type is recorded.
     */
    private static boolean shouldCapture(Packet<?> packet) {
        // Tout est enregistre, sauf le transport (keep-alive, ping,
        // deconnexion), les packs de ressources, les charges personnalisees,
        // le chat et les avancements.
        if (packet instanceof ClientboundKeepAlivePacket
                || packet instanceof ClientboundPingPacket) {
            return false;
        }
        if (packet instanceof ClientboundDisconnectPacket) {
            return false;
        }
        if (packet instanceof ClientboundResourcePackPacket) {
            return false;
        }
        if (packet instanceof ClientboundCustomPayloadPacket) {
            return false;
        }
        if (packet instanceof ClientboundPlayerChatPacket) {
            return false;
        }
        if (packet instanceof ClientboundUpdateAdvancementsPacket) {
            return false;
        }
        return true;
    }

    // --- Hooks tick client ---

    public static void onClientTick() {
        // Sampling runs during plain recording and during live capture alike.
        if (!capturing) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        net.minecraft.client.player.LocalPlayer player = mc.f_91074_;
        // No local player exists between worlds, so no sample is taken.
        if (player == null) {
            return;
        }
        try {
            sampleSelf(player);
            sampleLuckyBlocks();
        } catch (Exception e) {
            LOGGER.debug("Echantillon self ignore : {}", e.getMessage());
        }
    }

    private static void sampleSelf(net.minecraft.client.player.LocalPlayer player) {
        // Position, orientation, flags et evenements a chaque echantillon ;
        // vitaux, equipement, effets et dimension seulement au changement,
        // sauf si l'echantillon est complet.
        boolean full = forceFullSelf;
        // The request is consumed before sampling, so a sample that throws does not repeat it on
        // the next tick.
        if (full) {
            forceFullSelf = false;
        }
        SelfState state = new SelfState();

        state.x = player.m_20185_();
        state.y = player.m_20186_();
        state.z = player.m_20189_();

        state.yaw = player.m_146908_();
        state.pitch = player.m_146909_();
        state.headYaw = player.m_6080_();

        state.pose = player.m_20089_();
        int flags = 0;
        // Each condition sets an independent bit; the off-hand bit is only set together with the
        // using-item bit.
        if (player.m_6144_()) flags |= SelfState.FLAG_SNEAKING; // discret
        if (player.m_20142_()) flags |= SelfState.FLAG_SPRINTING; // sprint
        if (player.m_21255_()) flags |= SelfState.FLAG_FALL_FLYING; // vol plane
        if (player.m_6069_()) flags |= SelfState.FLAG_SWIMMING;  // nage
        if (player.m_20096_()) flags |= SelfState.FLAG_ON_GROUND; // au sol
        if (player.m_6117_()) {               // utilise/bloque
            flags |= SelfState.FLAG_USING_ITEM;
            if (player.m_7655_() == net.minecraft.world.InteractionHand.OFF_HAND) {
                flags |= SelfState.FLAG_USING_OFFHAND;
            }
        }
        if (player.m_20145_()) flags |= SelfState.FLAG_INVISIBLE;
        state.flags = flags;

        // Evenements one-shot : front montant du swing, hausse du hurt timer
        int events = 0;
        // Only the rising edge counts: a swing lasting several ticks yields one event, tagged with
        // the hand that swung.
        boolean swinging = player.f_20911_;
        if (swinging && !wasSwinging) {
            events |= player.f_20912_ == net.minecraft.world.InteractionHand.OFF_HAND ? SelfState.EVENT_SWING_OFF : SelfState.EVENT_SWING_MAIN;
        }
        wasSwinging = swinging;

        // The hurt event fires when the timer goes up, for example 0 to 10; a timer counting down
        // fires nothing.
        if (player.f_20916_ > lastHurtTime) {
            events |= SelfState.EVENT_HURT; // joueur touche
        }
        lastHurtTime = player.f_20916_;

        // The death marker is numbered from recordedDeaths, so a second death gives "Mort #2", and
        // it is emitted before this sample's frame.
        boolean dead = player.m_21224_();
        if (dead && !wasDead) {
            events |= SelfState.EVENT_DEATH; // mort
            marker("DEATH", "Mort #" + recordedDeaths.incrementAndGet());
        }
        wasDead = dead;
        state.events = events;

        // Vitaux : seulement au changement
        float health = player.m_21223_();
        float absorption = player.m_6103_();
        int food = player.m_36324_().m_38702_();
        int air = player.m_20146_();
        int xpLevel = player.f_36078_;
        float xpProgress = player.f_36080_;

        // Any single change, or a full sample, resends all six vitals together and updates every
        // stored value.
        if (full || health != lastHealth || absorption != lastAbsorption
                || food != lastFood || air != lastAir
                || xpLevel != lastXpLevel || xpProgress != lastXpProgress) {
            state.hasVitals = true;
            state.health = health;
            state.absorption = absorption;
            state.food = food;
            state.air = air;
            state.xpLevel = xpLevel;
            state.xpProgress = xpProgress;
            lastHealth = health;
            lastAbsorption = absorption;
            lastFood = food;
            lastAir = air;
            lastXpLevel = xpLevel;
            lastXpProgress = xpProgress;
        }

        // Equipement : seulement au changement (deep NBT)
        boolean equipmentChanged = full;
        // A null stored stack or a mismatch under ItemStack.m_41728_ in any slot marks the
        // equipment changed, and then all slots are sent and stored together.
        ItemStack[] current = new ItemStack[SelfState.SLOTS.length];
        for (int i = 0; i < SelfState.SLOTS.length; i++) {
            ItemStack stack = player.m_6844_(SelfState.SLOTS[i]);
            current[i] = stack.m_41777_();
            ItemStack previous = lastEquipment[i];
            if (previous == null || !ItemStack.m_41728_(previous, current[i])) {
                equipmentChanged = true;
            }
        }
        if (equipmentChanged) {
            state.hasEquipment = true;
            System.arraycopy(current, 0, state.equipment, 0, current.length);
            System.arraycopy(current, 0, lastEquipment, 0, current.length);
        }

        // Effets : signature id+amplificateur
        List<MobEffectInstance> effects = new ArrayList<>(player.m_21220_());
        // Only id and amplifier are compared, so a duration ticking down does not resend the
        // effects.
        if (full || !sameEffects(effects, lastEffects)) {
            state.hasEffects = true;
            state.effects = effects;
            lastEffects = effects;
        }

        // Dimension
        String dimension = player.m_9236_().m_46472_().m_135782_().toString();
        boolean dimensionChanged = !dimension.equals(lastDimension);
        if (full || dimensionChanged) {
            state.dimension = dimension;
            if (dimensionChanged && lastDimension != null) {
                marker("DIMENSION_CHANGE", shortDimension(dimension));
            }
            lastDimension = dimension;
        }

        // 96 is only the initial capacity; the buffer grows if the encoded state is larger.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer(96));
        byte[] payload;
        try {
            state.encode(buf);
            payload = new byte[buf.readableBytes()];
            buf.readBytes(payload);
        } finally {
            buf.release();
        }
        // Self frames carry packet id 0, because the id field only has meaning for packet frames.
        emit(LwrReplayFormat.FRAME_SELF, now(), 0, payload);
    }

    /**
     * With no previous list (b null) the lists count as different, so the first check always
     * reports effects.
     */
    private static boolean sameEffects(List<MobEffectInstance> a,
                                     @Nullable List<MobEffectInstance> b) {
        if (b == null || a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            MobEffectInstance x = a.get(i);
            MobEffectInstance y = b.get(i);
            if (x.m_19544_() != y.m_19544_() || x.m_19564_() != y.m_19564_()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads a counter kept elsewhere; a jump of several blocks between ticks yields one marker
     * with the latest count.
     */
    private static void sampleLuckyBlocks() {
        int count = DropSyncManager.luckyBlocksOpened;
        if (count > lastLuckyBlockCount) {
            lastLuckyBlockCount = count;
            marker("LUCKY_BLOCK", "Lucky block #" + count);
        }
    }

    private static void resetSelfTracking() {
        Arrays.fill(lastEquipment, null);
        lastHealth = Float.NaN;
        lastAbsorption = Float.NaN;
        lastFood = -1;
        lastAir = Integer.MIN_VALUE;
        lastXpLevel = -1;
        lastXpProgress = Float.NaN;
        lastDimension = null;
        lastEffects = null;
        wasSwinging = false;
        lastHurtTime = 0;
        wasDead = false;
        // Copying the current counter means only blocks opened after this reset produce markers.
        lastLuckyBlockCount = DropSyncManager.luckyBlocksOpened;
    }

    // --- Marqueurs ---

    /** Evenement jalon insere dans les deux flux. */
    public static void marker(String kind, String label) {
        // Payload is the JSON {"m": kind, "l": label} in UTF-8; in drainLocked a marker goes to
        // both streams.
        if (!capturing) {
            return;
        }
        JsonObject data = new JsonObject();
        data.addProperty("m", kind);
        data.addProperty("l", label);
        emit(LwrReplayFormat.FRAME_MARKER, now(), 0,
                data.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    // --- Hook avancement (Forge) ---

    @SubscribeEvent
    public static void onAdvancement(AdvancementEvent.AdvancementEarnEvent event) {
        if (!capturing) {
            return;
        }
        try {
            net.minecraft.advancements.Advancement advancement = event.getAdvancement();
            // Advancements earned by other players, or with no advancement attached, are ignored.
            if (advancement == null || !isLocalPlayer(event.getEntity())) {
                return;
            }
            // An advancement without display info has no title and is skipped.
            var display = advancement.m_138320_();
            if (display == null) {
                return;
            }
            marker("ADVANCEMENT", display.m_14977_().getString());
        } catch (Exception e) {
            LOGGER.debug("Avancement non enregistre : {}", e.getMessage());
        }
    }

    private static boolean isLocalPlayer(@Nullable net.minecraft.world.entity.player.Player player) {
        if (player == null) {
            return false;
        }
        UUID local = localPlayerUuid;
        if (local == null) {
            try {
                // On failure nothing is cached, so the next call tries again.
                local = Minecraft.m_91087_().m_91094_().m_240411_();
                localPlayerUuid = local;
            } catch (Exception e) {
                return false;
            }
        }
        return local != null && local.equals(player.m_20148_());
    }

    // --- File, drainage, budget ---

    private static long now() {
        // Clamped at 0, so an origin later than the local clock (for example a server start a
        // moment ahead) gives t = 0, never negative.
        return Math.max(0, System.currentTimeMillis() - originEpochMs);
    }

    /** Temps ecoule depuis l'origine du flux. */
    static long elapsedMs() {
        return now();
    }

    private static void enqueue(Frame frame) {
        synchronized (queueLock) {
            // The check includes the new payload: with 47.9 MiB queued, a 200 KiB frame would pass
            // 48 MiB and is dropped and counted.
            if (queuedBytes + frame.payload.length > MAX_QUEUED_BYTES) {
                droppedFrames++;
                return;
            }
            queue.add(frame);
            queuedBytes += frame.payload.length;
        }
    }

    /**
     * Called by the scheduled task and by stop; drainLock keeps the two from writing to the
     * streams at the same time.
     */
    private static void drain() {
        // stop() annule la tache planifiee sans l'attendre : le verrou evite
        // deux drainages simultanes.
        synchronized (drainLock) {
            drainLocked();
        }
    }

    private static final Object drainLock = new Object();

    private static void drainLocked() {
        List<Frame> batch;
        synchronized (queueLock) {
            // An empty queue still continues while the snapshot is unwritten, so a ready snapshot
            // is written without waiting for new frames.
            if (queue.isEmpty() && snapshotWritten) {
                return;
            }
            // The batch is taken and the queue emptied under the lock; writing then happens
            // outside it so captures can keep queueing.
            batch = new ArrayList<>(queue);
            queue.clear();
            queuedBytes = 0;
        }

        PacketStreamWriter main = mainStream;
        PacketStreamWriter self = selfStream;
        // If stop already cleared the streams, the batch taken here is discarded.
        if (main == null || self == null) {
            return;
        }

        // L'instantane passe d'abord.
        if (!snapshotWritten) {
            List<Frame> snapshot = snapshotFrames;
            if (snapshot == null) {
                // Pas encore pret : tout revient en file d'attente.
                synchronized (queueLock) {
                    // Put back at the front so older frames stay ahead of those queued since, and
                    // queuedBytes is restored to match.
                    queue.addAll(0, batch);
                    for (Frame frame : batch) {
                        queuedBytes += frame.payload.length;
                    }
                }
                return;
            }
            // Snapshot frames all carry t = 0 and always precede the first queued frame in the
            // main stream.
            for (Frame frame : snapshot) {
                main.writeFrame(frame.kind, frame.t, frame.packetId,
                        frame.payload, frame.payload.length);
            }
            snapshotWritten = true;
            snapshotFrames = null;
            snapshotBytes = main.compressedBytes();
            LOGGER.info("Instantane d'entree ecrit : {} paquets, {} Ko compresses",
                    snapshot.size(), snapshotBytes / 1024);
        }

        // Frames come from several threads and may be queued out of time order; the stable sort
        // keeps equal times in queue order.
        batch.sort(java.util.Comparator.comparingLong(Frame::t));
        for (Frame frame : batch) {
            switch (frame.kind) {
                // Les paquets ne vont que dans le flux principal.
                case LwrReplayFormat.FRAME_PACKET -> main.writeFrame(frame.kind, frame.t, frame.packetId,
                        frame.payload, frame.payload.length);
                default -> {
                    main.writeFrame(frame.kind, frame.t, frame.packetId,
                            frame.payload, frame.payload.length);
                    self.writeFrame(frame.kind, frame.t, frame.packetId,
                            frame.payload, frame.payload.length);
                }
            }
        }

        // Checked after each batch and triggered once; the TRUNCATED marker is queued and written
        // in a later drain.
        if (!packetBudgetExhausted && main.compressedBytes() >= MAX_COMPRESSED_BYTES) {
            packetBudgetExhausted = true;
            LOGGER.warn("Plafond de {} Mo atteint : capture des paquets arretee,"
                            + " seule la trajectoire des joueurs continue",
                    MAX_COMPRESSED_BYTES >> 20);
            marker("TRUNCATED", "Enregistrement tronque (plafond de volume)");
        }
    }

    // --- Instantane ---

    /**
     * Construit les deux moities sur les thread serveur et client, et ne
     * livre le resultat a la file que s'il est complet.
     */
    private static void buildSnapshot() {
        // Three hops: the client thread checks that an integrated server and a local player exist,
        // the server thread builds the server half for that player, and the client thread appends
        // the client half. Each failure stores an empty list so drains stop waiting.
        Minecraft mc = Minecraft.m_91087_();
        mc.execute(() -> {
            net.minecraft.server.MinecraftServer server = mc.m_91092_();
            if (server == null || mc.f_91074_ == null) {
                LOGGER.error("Instantane impossible : pas de serveur integre ou pas de joueur");
                snapshotFailed = true;
                snapshotFrames = List.of();
                return;
            }
            UUID uuid = mc.f_91074_.m_20148_();
            localPlayerUuid = uuid;
            server.execute(() -> {
                List<Packet<?>> serverPart;
                try {
                    ServerPlayer serverPlayer = server.m_6846_().m_11259_(uuid);
                    serverPart = WorldSnapshot.serverPart(server, serverPlayer);
                } catch (Exception e) {
                    LOGGER.error("Moitie serveur de l'instantane en echec", e);
                    snapshotFailed = true;
                    snapshotFrames = List.of();
                    return;
                }
                mc.execute(() -> {
                    // The client half is appended to a copy of the server half, and the combined
                    // order is kept in the frames.
                    List<Packet<?>> packets = new ArrayList<>(serverPart);
                    try {
                        WorldSnapshot.clientPart(mc, packets);
                    } catch (Exception e) {
                        LOGGER.error("Moitie client de l'instantane en echec", e);
                        snapshotFailed = true;
                        snapshotFrames = List.of();
                        return;
                    }
                    // Published only after both halves succeed; writing the field is what lets
                    // drainLocked proceed.
                    snapshotFrames = toFrames(packets);
                    LOGGER.info("Instantane d'entree pret : {} paquets", packets.size());
                });
            });
        });
    }

    /**
     * Packets with no PLAY id, or that throw while encoding, are logged and left out without
     * failing the snapshot; each kept frame has t = 0.
     */
    private static List<Frame> toFrames(List<Packet<?>> packets) {
        List<Frame> frames = new ArrayList<>(packets.size());
        for (Packet<?> packet : packets) {
            int id = ConnectionProtocol.PLAY.m_264521_(PacketFlow.CLIENTBOUND, packet);
            if (id < 0) {
                continue;
            }
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            try {
                packet.m_5779_(buf);
                byte[] payload = new byte[buf.readableBytes()];
                buf.readBytes(payload);
                frames.add(new Frame(LwrReplayFormat.FRAME_PACKET, 0, id, payload));
            } catch (Exception e) {
                LOGGER.warn("Paquet d'instantane non serialisable ({}) : {}",
                        packet.getClass().getSimpleName(), e.toString());
            } finally {
                buf.release();
            }
        }
        return frames;
    }

    // --- En-tete ---

    private static String buildHeaderJson(String id) {
        JsonObject header = new JsonObject();
        header.addProperty("v", LwrReplayFormat.FORMAT_VERSION);
        header.addProperty("matchId", id);
        header.addProperty("startedAtEpochMs", originEpochMs);
        header.addProperty("anchor", serverAnchored ? "server" : "local");

        long seed = MatchStateMachine.getMatchSeed();
        // A seed of 0 is left out; any other seed is written as a decimal string, not a JSON
        // number.
        if (seed != 0L) {
            header.addProperty("seed", Long.toString(seed));
        }

        MatchData match = MatchStateMachine.getCurrentMatch();
        // A missing or empty mode falls back to "EXTENDED"; any other mode is upper-cased with
        // Locale.ROOT.
        String mode = (match != null && match.getMode() != null && !match.getMode().isEmpty())
                ? match.getMode().toUpperCase(Locale.ROOT) : "EXTENDED";
        header.addProperty("mode", mode);

        header.addProperty("modVersion", modVersion());
        header.addProperty("mcVersion", mcVersion());

        // If the local profile cannot be read, the player fields are left out and the header is
        // still written.
        try {
            Minecraft mc = Minecraft.m_91087_();
            header.addProperty("playerName", mc.m_91094_().m_92546_());
            UUID uuid = mc.m_91094_().m_240411_();
            if (uuid != null) {
                header.addProperty("playerUuid", uuid.toString());
            }
        } catch (Exception e) {
            LOGGER.debug("Profil local indisponible pour l'en-tete : {}", e.getMessage());
        }

        return header.toString();
    }

    /**
     * Falls back to "unknown" when the container is absent or the lookup throws.
     */
    private static String modVersion() {
        try {
            return ModList.get().getModContainerById("lwranked")
                    .map(container -> container.getModInfo().getVersion().toString())
                    .orElse("unknown");
        } catch (Exception e) {
            return "unknown";
        }
    }

    private static String mcVersion() {
        try {
            // On any exception a fixed version string is written instead.
            return SharedConstants.m_183709_().m_132493_();
        } catch (Exception e) {
            return "1.20.1";
        }
    }

    /**
     * Example: "minecraft:the_nether" becomes "the_nether"; a string with no colon is returned
     * unchanged.
     */
    private static String shortDimension(String dimension) {
        int colon = dimension.indexOf(':');
        return colon >= 0 ? dimension.substring(colon + 1) : dimension;
    }
}
