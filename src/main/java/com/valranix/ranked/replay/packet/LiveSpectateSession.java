package com.valranix.ranked.replay.packet;

import com.google.gson.JsonObject;
import com.valranix.ranked.client.hud.GhostSkin;
import com.valranix.ranked.client.screen.LiveSpectateLoadingScreen;
import com.valranix.ranked.client.screen.RankedTitleScreen;
import com.valranix.ranked.network.NetworkManager;
import com.valranix.ranked.replay.format.LwrReplayFormat;
import com.valranix.ranked.replay.format.SelfState;
import com.mojang.logging.LogUtils;

import io.netty.buffer.Unpooled;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Set;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ProgressScreen;
import net.minecraft.network.FriendlyByteBuf;

import org.slf4j.Logger;

/**
 * Session de spectature en direct.
 *
 * <p>Les trames relayees par le serveur sont mises en reserve puis rejouees par une horloge de
 * lecture qui avance a rythme constant, avec un retard de {@code JITTER_MS} ms sur le flux pour
 * absorber la gigue du reseau.
 *
 * <h2>Machine d'etats</h2>
 * <pre>
 *   IDLE ──start──▶ WAITING ──instantane recu──▶ PREPARING ──monde reconstruit──▶ ACTIVE
 *   WAITING / PREPARING / ACTIVE ──erreur, delai depasse, direct referme──▶ ERROR
 *   stop / cancel ──▶ IDLE
 * </pre>
 * <p>L'ecran de chargement du direct s'affiche pendant {@code WAITING} et {@code PREPARING},
 * ainsi qu'en cas d'echec.
 */
public final class LiveSpectateSession {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Retard de lecture du spectateur sur le flux du joueur. */
    private static final long JITTER_MS = 300;

    /** Recalage du flux si le curseur s'ecarte de la reserve de plus de ce seuil. */
    private static final long MAX_DRIFT_MS = 2_000;

    /** Retard supplementaire, sur le curseur, de l'etat interpole du joueur vu. */
    private static final long SAMPLE_INTERVAL_MS = 50;

    /** Budget de rejeu de l'instantane par tick pendant la reconstruction du monde. */
    private static final int PREPARE_FRAME_BUDGET = 3_000;
    private static final long PREPARE_BYTE_BUDGET = 8L * 1024 * 1024;

    /** Delai d'attente d'un instantane avant abandon. */
    private static final long SNAPSHOT_TIMEOUT_MS = 25_000;

    /** Plafond de la reserve decompressee. */
    private static final long MAX_BUFFERED_BYTES = 64L * 1024 * 1024;

    public enum State { IDLE, WAITING, PREPARING, ACTIVE, ERROR }

    // ─── État ───────────────────────────────────────────────────────────────

    private static volatile State state = State.IDLE;
    private static volatile @Nullable String matchId = null;
    private static volatile @Nullable String playerUuid = null;
    private static volatile String playerName = "";

    private static @Nullable ReplayConnection connection = null;
    private static @Nullable GhostPuppet puppet = null;

    /** Instantane a rejouer par tranches, a chaque tick, jusqu'a ce que le monde soit pret. */
    private static final ArrayDeque<LiveFrame> snapshotFrames = new ArrayDeque<>();

    /** Flux decompresse en avance, borne en octets. */
    private static final ArrayDeque<LiveFrame> pending = new ArrayDeque<>();
    private static long bufferedBytes = 0;

    /**
     * Curseur de l'horloge de lecture, en ms du flux.
     *
     * <p>Le curseur avance au {@code nanoTime}, depuis une ancre posee sur le flux :
     * {@code curseur = anchorStreamMs + (maintenant - anchorNanos)}. Les corrections se font sur
     * l'ancre ({@link #reanchor}).
     */
    private static volatile double cursorMs = 0;
    private static long anchorNanos = 0;
    private static double anchorStreamMs = 0;
    private static boolean anchored = false;

    /** Deux derniers etats du joueur vu, dates en temps du flux, pour l'interpolation. */
    private static @Nullable SelfState latestState = null;
    private static long latestStateMs = 0;
    private static @Nullable SelfState previousState = null;
    private static long previousStateMs = 0;

    private static volatile PacketReplaySession.CameraMode cameraMode = PacketReplaySession.CameraMode.SHOULDER;
    private static volatile boolean hudVisible = true;
    private static volatile boolean pendingCameraJump = false;

    /** Vrai une fois que le monde du direct a ete reconstruit par la session. */
    private static boolean ownsWorld = false;

    private static long joinedAtMs = 0;
    private static volatile int lostBatches = 0;
    private static int lastSequence = -1;
    private static @Nullable volatile String errorMessage = null;

    /**
     * The method reference is created once, so off() later receives the same instance that on()
     * registered.
     */
    private static final Consumer<JsonObject> STREAM_HANDLER = LiveSpectateSession::handleStream;

    private LiveSpectateSession() {}

    /** Une trame decodee du flux compresse. */
    private record LiveFrame(int kind, long t, int packetId, byte[] payload) {}

    // ─── Cycle de vie ───────────────────────────────────────────────────────

    /** Demande a rejoindre le direct de ce joueur. */
    public static void start(String newMatchId, String newPlayerUuid, String newPlayerName) {
        if (state != State.IDLE && state != State.ERROR) {
            LOGGER.warn("Session de direct deja en cours ({})", state);
            return;
        }
        // The session can start again from ERROR as well as IDLE. The fail call below leaves the
        // session in ERROR, so the loading screen can show why the start was refused.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != null) {
            fail("Quittez le monde avant d'ouvrir un direct");
            return;
        }

        // Reset runs before the new identifiers are set, so a previous ERROR message, buffered
        // frames and camera state never carry over.
        reset();
        matchId = newMatchId;
        playerUuid = newPlayerUuid;
        playerName = newPlayerName;
        joinedAtMs = System.currentTimeMillis();
        state = State.WAITING;

        puppet = new GhostPuppet(GhostTrack.PRIMARY_ENTITY_ID, newPlayerName, newPlayerUuid);
        connection = ReplayConnection.open(mc);

        NetworkManager.on("LIVE_STREAM", STREAM_HANDLER);
        JsonObject payload = new JsonObject();
        payload.addProperty("matchId", newMatchId);
        payload.addProperty("playerUuid", newPlayerUuid);
        NetworkManager.send("SPECTATE_LIVE_JOIN", payload);

        // Ecran de chargement affiche jusqu'a la reconstruction du monde.
        mc.m_91152_(new LiveSpectateLoadingScreen());

        LOGGER.info("Direct demande : match {}, joueur {}", newMatchId, newPlayerName);
    }

    // ─── Reception ──────────────────────────────────────────────────────────

    private static void handleStream(JsonObject payload) {
        if (state == State.IDLE || state == State.ERROR) return;
        // Each volatile field is read once, so the null check and the comparisons use the same
        // value even if reset() clears it meanwhile.
        String id = matchId;
        String uuid = playerUuid;
        if (id == null || uuid == null) return;
        if (!id.equals(readString(payload, "matchId"))) return;
        if (!uuid.equals(readString(payload, "playerUuid"))) return;

        String data = readString(payload, "dataBase64");
        if (data == null || data.isEmpty()) return;

        String kind = readString(payload, "kind");
        // Any other kind, including a missing one, is treated as ordinary stream frames.
        boolean snapshot = "snapshot".equals(kind);
        try {
            ArrayDeque<LiveFrame> frames = decode(Base64.getDecoder().decode(data));
            if (snapshot) {
                acceptSnapshot(frames);
            } else {
                acceptFrames(payload, frames);
            }
        } catch (IOException | RuntimeException e) {
            // Lot unique et non fatal : on continue sur les suivants.
            LOGGER.warn("Lot de direct illisible : {}", e.toString());
            lostBatches++;
        }
    }

    private static void acceptSnapshot(ArrayDeque<LiveFrame> frames) {
        // Frames keep filling pending during WAITING and PREPARING, because acceptFrames does not
        // check the state. Only the snapshot is limited to one.
        if (state != State.WAITING) {
            // Session deja etablie : on ne reconstruit pas deux fois.
            LOGGER.info("Instantane de direct ignore : session deja etablie");
            return;
        }
        snapshotFrames.clear();
        snapshotFrames.addAll(frames);
        state = State.PREPARING;
        LOGGER.info("Instantane de direct recu : {} trames", frames.size());
    }

    private static void acceptFrames(JsonObject payload, ArrayDeque<LiveFrame> frames) {
        // Without a usable "seq" the batch gets -1: no gap is counted and lastSequence stays as it
        // was. With last 4 and seq 7, batches 5 and 6 are counted as lost. A repeated or lower seq
        // counts nothing and moves lastSequence back.
        int seq = payload.has("seq") && !payload.get("seq").isJsonNull()
                ? payload.get("seq").getAsInt() : -1;
        if (seq >= 0 && lastSequence >= 0 && seq > lastSequence + 1) {
            // Lots manquants dans la sequence.
            lostBatches += seq - lastSequence - 1;
        }
        if (seq >= 0) lastSequence = seq;

        for (LiveFrame frame : frames) {
            // The cap applies per frame. Frames already appended from this batch stay, and the
            // drop counts as one lost batch however many frames it skips.
            if (bufferedBytes + frame.payload.length > MAX_BUFFERED_BYTES) {
                // Plafond atteint : le reste du lot est abandonne et compte comme perdu.
                lostBatches++;
                return;
            }
            pending.addLast(frame);
            bufferedBytes += frame.payload.length;
        }
    }

    /** Relit un lot gzippe de trames ; le lot decompresse est borne a {@code MAX_BUFFERED_BYTES}. */
    private static ArrayDeque<LiveFrame> decode(byte[] compressed) throws IOException {
        ArrayDeque<LiveFrame> frames = new ArrayDeque<>(256);
        byte[] raw;
        try (InputStream gzip = new GZIPInputStream(new ByteArrayInputStream(compressed), 16 * 1024)) {
            // Reading one byte past the cap shows an oversized batch without inflating the whole
            // stream. The cap (64 MiB) fits in an int.
            raw = gzip.readNBytes((int) MAX_BUFFERED_BYTES + 1);
        }
        if (raw.length > MAX_BUFFERED_BYTES) {
            throw new IOException("Lot decompresse au-dela de " + MAX_BUFFERED_BYTES + " octets");
        }
        try (ByteArrayInputStream in = new ByteArrayInputStream(raw)) {
            // Frame times are delta-encoded, so t is a running sum. For example, deltas 0, 50 and
            // 20 give t = 0, 50 and 70.
            long time = 0;
            while (true) {
                int kind;
                try {
                    // End of input is accepted only where a frame would begin. An EOFException
                    // from the later reads is not caught here, so it fails the whole batch.
                    kind = LwrReplayFormat.readVarInt(in);
                } catch (EOFException end) {
                    break;
                }
                time += LwrReplayFormat.readVarInt(in);
                // Trame de type 1 : paquet, precede de son identifiant.
                int packetId = kind == LwrReplayFormat.FRAME_PACKET ? LwrReplayFormat.readVarInt(in) : 0;
                int length = LwrReplayFormat.readVarInt(in);
                // On a ByteArrayInputStream, available() is exactly the bytes left. This rejects a
                // bad length before anything is allocated.
                if (length < 0 || length > in.available()) {
                    throw new IOException("Longueur de trame invalide : " + length);
                }
                frames.addLast(new LiveFrame(kind, time, packetId, LwrReplayFormat.readFully(in, length)));
            }
        }
        return frames;
    }

    // ─── Tick ───────────────────────────────────────────────────────────────

    private static boolean ticking = false;

    /** Appelee chaque tick client. */
    public static void tick() {
        // The state is read once, so the guard and the dispatch agree.
        State current = state;
        if (current == State.IDLE || current == State.ERROR) return;
        // Garde contre un appel reentrant pendant le traitement du tick.
        if (ticking) return;
        ticking = true;
        try {
            tickState(current);
        } finally {
            ticking = false;
        }
    }

    private static void tickState(State current) {
        Minecraft mc = Minecraft.m_91087_();
        ReplayConnection localConnection = connection;
        if (mc == null || localConnection == null) return;

        localConnection.drainOutbound();

        switch (current) {
            case WAITING -> tickWaiting();
            case PREPARING -> tickPreparing(mc, localConnection);
            case ACTIVE -> tickActive(mc, localConnection);
            default -> {}
        }
    }

    private static void tickWaiting() {
        if (System.currentTimeMillis() - joinedAtMs > SNAPSHOT_TIMEOUT_MS) {
            fail("Aucun instantane recu : le joueur n'emet pas");
        }
    }

    /**
     * Rejoue l'instantane par tranches bornees a chaque tick ; une fois l'instantane epuise, le
     * monde et le joueur doivent exister pour passer en {@code ACTIVE}.
     */
    private static void tickPreparing(Minecraft mc, ReplayConnection connection) {
        int frames = 0;
        long bytes = 0;
        while (!snapshotFrames.isEmpty() && frames < PREPARE_FRAME_BUDGET && bytes < PREPARE_BYTE_BUDGET) {
            LiveFrame frame = snapshotFrames.removeFirst();
            // Snapshot frames that are not packets are dropped and do not count against either
            // budget.
            if (frame.kind == LwrReplayFormat.FRAME_PACKET) {
                connection.apply(frame.packetId, frame.payload, false);
                bytes += frame.payload.length;
                frames++;
            }
        }
        // Leftover frames wait for the next tick. The world is checked only once the snapshot is
        // fully consumed.
        if (!snapshotFrames.isEmpty()) return;

        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            fail("Le monde du direct n'a pas pu etre reconstruit");
            return;
        }

        mc.m_91152_(null);
        // ownsWorld becomes true only here. A fail or stop before this point skips the
        // progress-screen step.
        ownsWorld = true;
        state = State.ACTIVE;
        LOGGER.info("Direct etabli sur {}", playerName);
    }

    private static void tickActive(Minecraft mc, ReplayConnection connection) {
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            // Monde ou joueur disparu : fin de la session.
            stop();
            return;
        }

        advanceCursor();
        applyDueFrames(mc, connection);
        placeCamera(mc);
    }

    /** Place la camera sur le joueur vu selon le mode choisi. */
    private static void placeCamera(Minecraft mc) {
        SelfState sample = interpolated();
        // Tant qu'aucun etat du joueur n'est connu, la camera reste libre.
        PacketReplaySession.CameraMode effectiveMode = sample == null ? PacketReplaySession.CameraMode.FREE : cameraMode;
        boolean firstPerson = effectiveMode == PacketReplaySession.CameraMode.FIRST_PERSON;
        SpectatorCamera.applyGameMode(mc, effectiveMode);
        applyGhostVisibility(mc, firstPerson);

        boolean snap = pendingCameraJump;
        // In FREE mode the camera is left alone unless a jump is pending, as after a reset or
        // cycleCameraMode.
        if (sample == null || (!snap && effectiveMode == PacketReplaySession.CameraMode.FREE)) return;

        // Camera posee seulement si le client est dans la dimension du joueur vu.
        GhostPuppet localPuppet = puppet;
        String viewed = localPuppet == null ? null : localPuppet.dimension();
        String here = mc.f_91073_ == null ? null : mc.f_91073_.m_46472_().m_135782_().toString();
        // When the viewed dimension is unknown, placement goes ahead. On a mismatch the pending
        // jump is kept for a later tick.
        if (viewed != null && !viewed.equals(here)) return;

        pendingCameraJump = false;
        SpectatorCamera.place(mc, sample, firstPerson, snap);
    }

    /** Masque le fantome en vue a la premiere personne et y cale la camera. */
    private static void applyGhostVisibility(Minecraft mc, boolean firstPerson) {
        GhostPuppet localPuppet = puppet;
        ReplayGhostPlayer ghost = localPuppet == null ? null : localPuppet.ghost();
        if (ghost != null) ghost.setHidden(firstPerson);
        if (firstPerson) ReplayCameraView.follow(mc, ghost);
        else ReplayCameraView.clear();
    }

    /**
     * Avance l'horloge de lecture.
     *
     * <p>Si le curseur depasse le debut de la reserve de plus de {@code MAX_DRIFT_MS}, l'horloge
     * est recalee sur la premiere trame en attente ; s'il reste en retard de plus de ce seuil sur
     * sa fin, elle est recalee sur la derniere, et les trames d'avant rattrapent le retard.
     */
    private static void advanceCursor() {
        long now = System.nanoTime();
        if (!anchored) {
            // Premiere trame arrivee : elle donne l'origine du flux.
            if (pending.isEmpty()) return;
            // The first anchor sits JITTER_MS before the oldest frame, so that frame is applied
            // about 300 ms later and nothing is applied on this tick.
            reanchor(pending.peekFirst().t, now);
            return;
        }
        // With anchorStreamMs = 700 and 1.5 s elapsed, the cursor is 2200.
        cursorMs = anchorStreamMs + (now - anchorNanos) / 1_000_000.0;

        if (pending.isEmpty()) return;
        long head = pending.peekFirst().t;
        long tail = pending.peekLast().t;
        // For example, head 1000 and cursor 3100 gives 2100 > 2000, so the clock restarts at 700;
        // cursor 1000 and tail 3500 restarts it at 3200, so every frame up to there comes due.
        // Re-anchoring only moves the clock; no frame is dropped.
        boolean ahead = cursorMs - head > MAX_DRIFT_MS;
        if (ahead || tail - cursorMs > MAX_DRIFT_MS) {
            LOGGER.debug("Direct recale : curseur {} ms, trames {}..{} ms", (long) cursorMs, head, tail);
            reanchor(ahead ? head : tail, now);
        }
    }

    /** Replace l'origine de l'horloge sur ce temps du flux, moins le retard de lecture. */
    private static void reanchor(long streamMs, long nowNanos) {
        anchorStreamMs = streamMs - JITTER_MS;
        anchorNanos = nowNanos;
        // The cursor is set at once so readers see the new position before the next advance.
        cursorMs = anchorStreamMs;
        anchored = true;
    }

    private static void applyDueFrames(Minecraft mc, ReplayConnection connection) {
        GhostPuppet localPuppet = puppet;
        SelfState lastAppliedSelf = null;

        // Frames are applied in order up to the cursor. bufferedBytes shrinks with each removal so
        // the acceptFrames cap stays accurate.
        while (!pending.isEmpty() && pending.peekFirst().t <= cursorMs) {
            LiveFrame frame = pending.removeFirst();
            bufferedBytes -= frame.payload.length;

            // Type 1 : paquet ; type 2 : etat du joueur vu.
            if (frame.kind == LwrReplayFormat.FRAME_PACKET) {
                connection.apply(frame.packetId, frame.payload, false);
                continue;
            }
            // Frames of any other kind are removed and discarded.
            if (frame.kind != LwrReplayFormat.FRAME_SELF) continue;

            SelfState current = decodeSelf(frame.payload);
            if (current == null) continue;

            if (localPuppet != null) {
                // L'etat precedent du meme tick est applique sans finalisation ; le dernier l'est
                // apres la boucle.
                localPuppet.remember(current);
                if (lastAppliedSelf != null) localPuppet.apply(mc.f_91073_, lastAppliedSelf, false);
            }

            // The two-state history moves even with no puppet, so interpolation does not depend on
            // it.
            previousState = latestState;
            previousStateMs = latestStateMs;
            latestState = current;
            latestStateMs = frame.t;
            lastAppliedSelf = current;
        }

        if (lastAppliedSelf != null && localPuppet != null) {
            localPuppet.apply(mc.f_91073_, lastAppliedSelf, true);
        }
    }

    /** Decode un etat du joueur vu ; une trame illisible donne {@code null}. */
    private static @Nullable SelfState decodeSelf(byte[] payload) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(payload));
        try {
            return SelfState.decode(buf);
        } catch (RuntimeException e) {
            LOGGER.debug("Trame self de direct illisible : {}", e.toString());
            return null;
        } finally {
            // The wrapper is released on both the success and the failure path.
            buf.release();
        }
    }

    /**
     * Etat du joueur vu interpole entre les deux derniers etats recus. Au-dela de 500 ms entre
     * eux, le dernier etat est rendu tel quel.
     */
    private static @Nullable SelfState interpolated() {
        SelfState current = latestState;
        SelfState older = previousState;
        if (current == null) return null;
        // Equal or out-of-order timestamps return the latest state as is, which also avoids
        // dividing by zero.
        if (older == null || latestStateMs <= previousStateMs) return current;
        if (latestStateMs - previousStateMs > 500) return current;

        // Position de l'echantillon entre les deux etats, en retard de SAMPLE_INTERVAL_MS sur le curseur.
        double f = (cursorMs - SAMPLE_INTERVAL_MS - previousStateMs) / (latestStateMs - previousStateMs);
        f = Math.max(0, Math.min(1, f));

        SelfState smooth = new SelfState();
        smooth.x = older.x + (current.x - older.x) * f;
        smooth.y = older.y + (current.y - older.y) * f;
        smooth.z = older.z + (current.z - older.z) * f;
        smooth.yaw = lerpAngle(older.yaw, current.yaw, f);
        smooth.pitch = (float) (older.pitch + (current.pitch - older.pitch) * f);
        smooth.headYaw = lerpAngle(older.headYaw, current.headYaw, f);
        // Flags and pose come from the older state, health from the newer one.
        smooth.flags = older.flags;
        smooth.pose = older.pose;
        smooth.health = current.health;
        return smooth;
    }

    private static float lerpAngle(float a, float b, double f) {
        // This takes the shortest way round. For a = 350 and b = 10: -340 % 360 = -340, plus 540 =
        // 200, % 360 = 200, minus 180 = 20. So the angle goes 350 to 370, not back through 180.
        // The result is not wrapped into 0-360.
        float delta = ((b - a) % 360f + 540f) % 360f - 180f;
        return a + (float) (delta * f);
    }

    public static void cycleCameraMode() {
        cameraMode = cameraMode.next();
        pendingCameraJump = true;
    }

    public static void toggleHud() {
        hudVisible = !hudVisible;
    }

    // ─── Erreurs et cycle de vie ────────────────────────────────────────────

    /** Erreurs {@code LIVE_*} qui ne ferment pas la session de spectature. */
    private static final Set<String> PRODUCER_ERRORS = Set.of("LIVE_FORBIDDEN", "LIVE_BATCH_TOO_LARGE");

    /**
     * Traite une erreur serveur. Sans session en cours, l'erreur n'est pas consommee. Sinon les
     * codes {@code LIVE_*}, hors {@link #PRODUCER_ERRORS}, font echouer la session.
     */
    public static boolean onServerError(String code, String message) {
        if (state == State.IDLE || state == State.ERROR) return false;
        // Codes outside LIVE_*, and producer codes, return false so another handler can consume
        // them.
        if (!code.startsWith("LIVE_") || PRODUCER_ERRORS.contains(code)) return false;

        fail(message != null && !message.isEmpty() ? message : code);
        return true;
    }

    /** Le direct a ete ferme. Un id d'un autre match est ignore. */
    public static void onLiveClosed(String closedMatchId) {
        if (state == State.IDLE) return;
        // In ERROR, reset has already cleared matchId, so this comparison fails and nothing
        // happens.
        if (!closedMatchId.equals(matchId)) return;
        fail("Le direct a ete referme");
    }

    /** Coupe la session et rend l'utilisateur a l'ecran-titre ranked. */
    public static void stop() {
        if (state == State.IDLE) return;
        LOGGER.info("Fin de la session de direct");
        leaveServerSide();

        Minecraft mc = Minecraft.m_91087_();
        // ownsWorld and the connection are read before reset() clears them.
        boolean hadLevel = ownsWorld && mc != null && mc.f_91073_ != null;
        ReplayConnection localConnection = connection;
        reset();

        if (mc != null) {
            // Avec un monde ouvert, on passe d'abord par l'ecran de progression.
            if (hadLevel) mc.m_91320_(new ProgressScreen(true));
            if (localConnection != null) localConnection.close();
            mc.m_91152_(new RankedTitleScreen());
        } else if (localConnection != null) {
            localConnection.close();
        }
    }

    /** Abandon avant l'arrivee du monde : l'ecran-titre reprend la main. */
    public static void cancel() {
        // Only WAITING skips the world teardown. Every other state goes through stop, which also
        // runs from ERROR because stop returns early only in IDLE.
        if (state == State.WAITING) {
            leaveServerSide();
            ReplayConnection local = connection;
            reset();
            if (local != null) local.close();
            Minecraft mc = Minecraft.m_91087_();
            if (mc != null) mc.m_91152_(new RankedTitleScreen());
            return;
        }
        stop();
    }

    private static void leaveServerSide() {
        String id = matchId;
        String uuid = playerUuid;
        // The handler is removed before the id check, so it is unregistered even when the ids are
        // already cleared.
        NetworkManager.off("LIVE_STREAM", STREAM_HANDLER);
        if (id == null || uuid == null) return;
        JsonObject payload = new JsonObject();
        payload.addProperty("matchId", id);
        payload.addProperty("playerUuid", uuid);
        NetworkManager.send("SPECTATE_LIVE_LEAVE", payload);
    }

    private static void fail(String message) {
        LOGGER.warn("Direct en echec : {}", message);
        // ownsWorld is read before reset() clears it.
        boolean hadWorld = ownsWorld;
        leaveServerSide();

        Minecraft mc = Minecraft.m_91087_();
        ReplayConnection local = connection;
        reset();
        // reset() sets IDLE and clears errorMessage, so the error has to be written after it.
        errorMessage = message;
        state = State.ERROR;

        if (mc == null) return;
        if (hadWorld && mc.f_91073_ != null) {
            mc.m_91320_(new ProgressScreen(true));
        }
        if (local != null) local.close();
        // L'ecran de chargement affiche le message d'erreur.
        mc.m_91152_(new LiveSpectateLoadingScreen());
    }

    private static void reset() {
        GhostPuppet localPuppet = puppet;
        // The puppet is despawned before its reference is dropped.
        if (localPuppet != null) localPuppet.despawn();

        state = State.IDLE;
        matchId = null;
        playerUuid = null;
        playerName = "";
        connection = null;
        puppet = null;
        ownsWorld = false;
        snapshotFrames.clear();
        pending.clear();
        bufferedBytes = 0;
        cursorMs = 0;
        anchored = false;
        anchorNanos = 0;
        anchorStreamMs = 0;
        latestState = null;
        previousState = null;
        latestStateMs = 0;
        previousStateMs = 0;
        cameraMode = PacketReplaySession.CameraMode.SHOULDER;
        // True after a reset, so the first camera placement of a session is a jump.
        pendingCameraJump = true;
        ReplayCameraView.clear();
        hudVisible = true;
        lostBatches = 0;
        lastSequence = -1;
        errorMessage = null;
        GhostSkin.reset();
    }

    // ─── Accesseurs ─────────────────────────────────────────────────────────

    public static State getState() { return state; }

    /** Vrai tant qu'une session est en cours ou s'ouvre. */
    public static boolean isBusy() { return state != State.IDLE && state != State.ERROR; }

    public static boolean isActive() { return state == State.ACTIVE; }

    public static String getPlayerName() { return playerName; }

    public static @Nullable String getMatchId() { return matchId; }

    public static PacketReplaySession.CameraMode getCameraMode() { return cameraMode; }

    public static boolean isHudVisible() { return hudVisible; }

    public static int lostBatches() { return lostBatches; }

    public static int packetFailures() {
        ReplayConnection current = connection;
        return current == null ? 0 : current.failureCount();
    }

    /** Avance de la reserve sur le curseur, en ms. */
    public static long bufferMs() {
        LiveFrame newest = pending.peekLast();
        // Clamped at zero while due frames are still waiting to be applied.
        return newest == null ? 0 : Math.max(0, newest.t - (long) cursorMs);
    }

    /** Dernier etat recu du joueur vu. */
    public static @Nullable SelfState playerState() { return latestState; }

    /** Dimension du joueur vu. */
    public static @Nullable String playerDimension() {
        GhostPuppet localPuppet = puppet;
        return localPuppet == null ? null : localPuppet.dimension();
    }

    public static String getStatusLine() {
        return switch (state) {
            case WAITING -> "Instantane demande au joueur...";
            case PREPARING -> "Reconstruction du monde...";
            case ERROR -> errorMessage == null ? "Erreur inconnue" : errorMessage;
            default -> "";
        };
    }

    private static @Nullable String readString(JsonObject payload, String key) {
        return payload.has(key) && !payload.get(key).isJsonNull() ? payload.get(key).getAsString() : null;
    }
}
