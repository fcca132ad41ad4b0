package com.valranix.ranked.replay;

import com.valranix.ranked.client.hud.GhostPlayerRenderer;
import com.valranix.ranked.cosmetics.PlayerCosmetics;
import com.valranix.ranked.match.WorldCreator;
import com.mojang.logging.LogUtils;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletionException;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Client-side coordinator of replay viewing sessions. Owns the state machine that
 * takes a match from "nothing loaded" to "playing inside the regenerated world".
 *
 * <p>The replay world is created by {@link WorldCreator#createReplayWorld}. Once
 * {@link State#PREPARING} is reached, this class drives spectator-mode playback.</p>
 */
public final class ReplaySession {

    private static final Logger LOGGER = LogUtils.getLogger();

    public enum State { IDLE, LOADING, CREATING_WORLD, PREPARING, ACTIVE, REBUILDING, ERROR }

    /** Spectator camera behaviour. */
    public enum CameraMode {
        /** Follows the recorder from slightly behind, in third person. */
        SHOULDER,
        /** Placed at the recorder's position. */
        FIRST_PERSON,
        /** The camera is entirely manual; playback does not move it. */
        FREE;

        public CameraMode next() {
            // Wraps around: SHOULDER, FIRST_PERSON, FREE, then back to SHOULDER.
            return values()[(ordinal() + 1) % values().length];
        }
    }

    /**
     * Playback multipliers; DEFAULT_SPEED_INDEX 2 selects 1x.
     */
    private static final float[] SPEEDS = {0.25f, 0.5f, 1f, 2f, 4f, 8f, 16f};
    private static final int DEFAULT_SPEED_INDEX = 2;

    /** Ticks to wait after the world is ready before jumping to the first position. */
    private static final int PREPARE_DELAY_TICKS = 40;
    /** Ticks to wait for the world to appear before giving up (~60 s). */
    private static final int WORLD_CREATION_TIMEOUT_TICKS = 20 * 60;

    private static final double EYE_HEIGHT = 1.62;
    /** Distance between the shoulder camera and the recorder's eyes. */
    private static final double SHOULDER_DISTANCE = 4.0;
    /** Minimum interval between two cross-dimension teleports per session. */
    private static final long DIMENSION_SWITCH_COOLDOWN_MS = 500L;
    /** Rewind work budget handed to the world editor per server task. */
    private static final int REBUILD_BUDGET_PER_TICK = 16384;

    private ReplaySession() {}

    private static volatile State state = State.IDLE;

    @Nullable private static volatile ReplayData data;
    /** The world editor applying the edits of the data set baked into the world. */
    @Nullable private static volatile ReplayWorldEditor editor;
    /** The data set whose edits are currently baked into the loaded world. */
    @Nullable private static volatile ReplayData worldSource;
    /** The editor being rewound during a rebuild, if any. */
    @Nullable private static volatile ReplayWorldEditor rewinding;
    private static volatile int rebuildTotalChunks;
    /** Whether a rewind batch is queued on the server thread. */
    private static volatile boolean rewindInFlight;
    private static volatile boolean rewindDone;
    /** Character models driven by the same cursor. */
    @Nullable private static volatile ReplayEntityManager entities;

    @Nullable private static volatile String matchId;
    private static volatile int playerSlot = 1;
    private static volatile String playerName = "";
    private static volatile String playerUuid = "";
    private static volatile PlayerCosmetics cosmetics = PlayerCosmetics.none();
    private static volatile String opponentName = "";
    private static volatile String opponentUuid = "";
    @Nullable private static volatile ReplayData opponentData;
    private static volatile PlayerCosmetics opponentCosmetics = PlayerCosmetics.none();
    /** Whether the spectator camera rides the opponent instead of the recorded player. */
    private static volatile boolean followOpponent;
    private static volatile int formatVersion = 1;
    private static volatile long seed;

    @Nullable private static volatile String worldName;
    @Nullable private static volatile String errorMessage;
    @Nullable private static volatile ReplayLoader.Phase loadPhase;
    /** Raised by every reset, so a download started before a cancel or restart is dropped. */
    private static volatile int generation;

    private static volatile double cursorMs;
    private static volatile boolean playing;
    private static volatile int speedIndex = DEFAULT_SPEED_INDEX;
    private static volatile CameraMode cameraMode = CameraMode.SHOULDER;
    private static volatile boolean hudVisible = true;

    private static long lastAdvanceNanos;
    private static int prepareTicks;

    private static long lastDimensionSwitchMs;
    /** Dimension occupied by the spectator camera, used to detect cross-dimension moves. */
    @Nullable private static String cameraDimension;

    /**
     * Starts a replay session. Ignored while another session is in progress; an idle or
     * errored session is reset first.
     */
    public static void start(String newMatchId, int slot) {
        // Only IDLE and ERROR accept a new match; start always calls reset() first, so a previous
        // error never leaks into the new session.
        if (state != State.IDLE && state != State.ERROR) {
            LOGGER.warn("Session de replay deja en cours ({}), demande ignoree", state);
            return;
        }
        reset();

        matchId = newMatchId;
        playerSlot = slot;
        state = State.LOADING;
        loadPhase = ReplayLoader.Phase.METADATA;
        LOGGER.info("Chargement du replay {} (joueur {})", newMatchId, slot);
        int session = generation;

        // The progress callback writes loadPhase directly, for its own session only; getStatusLine
        // reads it for the overlay.
        ReplayLoader.load(newMatchId, slot, phase -> {
            if (session == generation) loadPhase = phase;
        }).whenComplete((loaded, err) -> {
            Minecraft mc = Minecraft.m_91087_();
            if (mc == null) return;
            // The result is handed back to the client thread before any session state changes.
            mc.execute(() -> {
                if (session != generation) return; // cancelled or restarted while downloading
                if (err != null) {
                    fail(unwrap(err));
                } else {
                    onLoaded(loaded);
                }
            });
        });
    }

    private static void onLoaded(ReplayLoader.Loaded loaded) {
        // A cancel during the download moves the state away from LOADING, so a late result is
        // dropped here too.
        if (state != State.LOADING) return; // cancelled while downloading
        if (loaded.data().isEmpty()) {
            fail("Ce replay ne contient aucune position enregistree");
            return;
        }
        // The editor, the entity manager and worldSource all wrap the same instance; rebuild
        // checks compare worldSource to the followed data by reference.
        data = loaded.data();
        editor = new ReplayWorldEditor(loaded.data());
        entities = new ReplayEntityManager(loaded.data());
        worldSource = loaded.data();
        seed = loaded.seed();
        playerName = loaded.playerName();
        playerUuid = loaded.playerUuid();
        cosmetics = PlayerCosmetics.resolve(loaded.playerUuid());
        opponentName = loaded.opponentName();
        opponentUuid = loaded.opponentUuid();
        opponentData = loaded.opponentData();
        opponentCosmetics = opponentData != null
                ? PlayerCosmetics.resolve(loaded.opponentUuid())
                : PlayerCosmetics.none();
        formatVersion = loaded.formatVersion();
        LOGGER.info("Replay pret : {} ({} ms, format v{}, seed {} via {})",
                playerName, loaded.data().durationMs(), formatVersion, seed,
                loaded.seedFromMeta() ? "en-tete" : "API match");

        String currentMatchId = matchId;
        if (currentMatchId == null) {
            fail("Session de replay perdue");
            return;
        }
        state = State.CREATING_WORLD;
        prepareTicks = 0;
        worldName = WorldCreator.getReplayWorldName(currentMatchId);
        WorldCreator.createReplayWorld(seed, currentMatchId);
    }

    /** Advances the session by one client tick. No-op while idle, loading or errored. */
    public static void tick() {
        State current = state;
        if (current == State.IDLE || current == State.LOADING || current == State.ERROR) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc == null) return;

        if (current == State.CREATING_WORLD) {
            tickWorldCreation(mc);
        } else if (current == State.PREPARING) {
            tickPreparation(mc);
        } else if (current == State.REBUILDING) {
            tickRebuild(mc);
        } else {
            tickPlayback(mc);
        }
    }

    /** Rewinds the terrain and rebuilds it for the currently followed player. */
    public static boolean rebuildWorldForFollowedPlayer() {
        if (state != State.ACTIVE) return false;
        ReplayData followed = getFollowedData();
        // worldSource is compared by reference, so this holds only for the very ReplayData
        // instance baked into the world.
        if (followed == null || followed == worldSource) return false;
        ReplayWorldEditor current = editor;
        if (current == null) return false;

        LOGGER.info("Reconstruction du terrain pour {}", getFollowedName());
        // Playback is paused while the terrain is rebuilt.
        playing = false;
        rewinding = current;
        // At least 1, so the progress line never shows a total of 0 chunks.
        rebuildTotalChunks = Math.max(1, current.dirtyChunkCount());
        // The source's characters must not linger over the terrain being rebuilt.
        ReplayEntityManager currentEntities = entities;
        MinecraftServer server = Minecraft.m_91087_().m_91092_();
        // The clear runs on the server thread, where the entity manager syncs.
        if (currentEntities != null && server != null) server.execute(currentEntities::clear);
        rewindInFlight = false;
        rewindDone = false;
        state = State.REBUILDING;
        return true;
    }

    private static void tickRebuild(Minecraft mc) {
        MinecraftServer server = mc.m_91092_();
        ReplayWorldEditor old = rewinding;
        // Without a server or an editor to rewind there is nothing to rebuild, so the session
        // returns to ACTIVE and worldSource is left unchanged.
        if (server == null || old == null) {
            rewinding = null;
            rewindInFlight = false;
            rewindDone = false;
            state = State.ACTIVE;
            return;
        }
        // Only one rewind batch is ever queued at a time: a new one is submitted only after the
        // previous task has cleared the in-flight flag on the server thread.
        if (!rewindDone) {
            if (!rewindInFlight) {
                rewindInFlight = true;
                // One rewind batch per server task; the in-flight flag is cleared in a
                // finally so a failing batch does not wedge the rebuild.
                server.execute(() -> {
                    try {
                        // rewindAll returns true once the rewind has finished; until then each
                        // client tick queues another batch of at most REBUILD_BUDGET_PER_TICK
                        // units of work.
                        if (old.rewindAll(server, REBUILD_BUDGET_PER_TICK)) rewindDone = true;
                    } catch (Exception e) {
                        LOGGER.error("Rembobinage du terrain interrompu", e);
                        rewindDone = true; // give up the rewind rather than retry forever
                    } finally {
                        rewindInFlight = false;
                    }
                });
            }
            return;
        }

        // Past this point the rewind is over, so the terrain becomes the followed player's: a
        // fresh editor and entity manager are built from that data and become the world source.
        // Playback stays paused, as rebuildWorldForFollowedPlayer left it.
        rewindInFlight = false;
        rewindDone = false;
        ReplayData followed = getFollowedData();
        if (followed == null) { rewinding = null; state = State.ACTIVE; return; }
        worldSource = followed;
        editor = new ReplayWorldEditor(followed);
        entities = new ReplayEntityManager(followed);
        rewinding = null;
        rebuildTotalChunks = 0;
        LOGGER.info("Terrain reconstruit pour {} ({} operations)", getFollowedName(),
                followed.blockOps().size());
        state = State.ACTIVE;
    }

    /** HUD line describing the rewind in progress. */
    private static String rebuildStatusLine() {
        ReplayWorldEditor old = rewinding;
        if (old == null) return "Reconstruction du terrain...";
        int remaining = old.dirtyChunkCount();
        // Clamped at 0 in case the remaining count grows past the starting total. With a total of
        // 40 and 15 remaining, the line shows "25 / 40".
        int done = Math.max(0, rebuildTotalChunks - remaining);
        return "Reconstruction du terrain pour " + getFollowedName()
                + " (" + done + " / " + rebuildTotalChunks + " chunks)";
    }

    private static void tickWorldCreation(Minecraft mc) {
        if (mc.f_91073_ != null && mc.f_91074_ != null && mc.m_91092_() != null) {
            // A level is present; wait for it to be the replay world and not a leftover.
            String expected = worldName;
            // Only ticks with no level loaded count toward the timeout; any tick that sees a level
            // with another name resets the count, so waiting on a leftover world restarts the
            // countdown.
            prepareTicks = 0;
            // currentLevelName returns null when the name cannot be read, and null never equals
            // the expected name, so such a tick just keeps waiting.
            if (expected != null && !expected.equals(currentLevelName(mc))) {
                return;
            }
            state = State.PREPARING;
            prepareTicks = 0;
            return;
        }
        prepareTicks++;
        if (prepareTicks > WORLD_CREATION_TIMEOUT_TICKS) {
            fail("Le monde du replay n'a pas pu etre genere");
        }
    }

    private static void tickPreparation(Minecraft mc) {
        MinecraftServer server = mc.m_91092_();
        if (mc.f_91073_ == null || mc.f_91074_ == null || server == null) {
            stop();
            return;
        }
        prepareTicks++;
        // 40 client ticks, about 2 s at 20 ticks per second, before the first jump.
        if (prepareTicks < PREPARE_DELAY_TICKS) return;

        ReplayData replay = data;
        if (replay == null) {
            fail("Replay perdu pendant la preparation");
            return;
        }
        // The recorded start position places the spectator camera before playback begins.
        ReplayData.PosSample first = replay.positionAt(0);
        if (first == null) {
            fail("Ce replay ne contient aucune position enregistree");
            return;
        }

        applyReplayWorldRules(server);
        setSpectator(server, mc);
        cursorMs = 0;
        // The camera dimension is set to the first sample's own dimension, so the teleport below
        // takes the local, same-dimension path and not a server-side teleport.
        cameraDimension = first.dimension;
        // force is true so the opening placement also happens in FREE mode.
        teleportCamera(mc, server, first, true);
        playing = true;
        // Restarts the clock so the time spent preparing is not added to the cursor on the first
        // advance.
        lastAdvanceNanos = System.nanoTime();
        state = State.ACTIVE;
        LOGGER.info("Lecture du replay demarree ({} ms)", replay.durationMs());
    }

    private static void tickPlayback(Minecraft mc) {
        ReplayData replay = data;
        if (replay == null) return;
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            // The replay world is gone (the user left it) ; clean up the session.
            stop();
            return;
        }
        MinecraftServer server = mc.m_91092_();
        if (server == null) {
            stop();
            return;
        }
        if (mc.m_91104_()) {
            // Time doesn't advance while paused ; drop the elapsed real time so the
            // cursor doesn't jump when playback resumes.
            lastAdvanceNanos = System.nanoTime();
            return;
        }

        advanceCursor(replay);
        // The camera follows whoever is watched, not necessarily data.
        ReplayData followed = getFollowedData();
        ReplayData.PosSample sample = followed != null ? followed.positionAt(cursorMs) : null;
        if (sample != null) {
            teleportCamera(mc, server, sample, false);
        }

        ReplayWorldEditor worldEditor = editor;
        ReplayEntityManager entityManager = entities;
        boolean needsWorld = worldEditor != null && !worldEditor.isInert();
        boolean needsEntities = entityManager != null && !entityManager.isInert();
        if (needsWorld || needsEntities) {
            // The cursor keeps advancing on the client while the task waits on the server thread,
            // so the task uses the value from this tick and not the live field.
            double snapshot = cursorMs;
            // Entities are synced in the server level matching the client's current dimension.
            ResourceKey<Level> dimension = mc.f_91073_.m_46472_();
            server.execute(() -> {
                if (needsWorld) worldEditor.sync(server, snapshot);
                if (needsEntities) {
                    ServerLevel level = server.m_129880_(dimension);
                    if (level != null) entityManager.sync(level, snapshot);
                }
            });
        }
    }

    private static void advanceCursor(ReplayData replay) {
        long now = System.nanoTime();
        // The timestamp is advanced even when not playing, so time spent stopped is never added to
        // the cursor later.
        long elapsedNanos = now - lastAdvanceNanos;
        lastAdvanceNanos = now;
        if (!playing) return;

        double elapsedMs = elapsedNanos / 1_000_000.0;
        // For example, 50 ms of real time at index 4 (4x) moves the cursor 200 ms.
        cursorMs += elapsedMs * SPEEDS[speedIndex];
        // Reaching the end clamps the cursor to the duration and stops playback. togglePlay then
        // restarts from 0.
        if (cursorMs >= replay.durationMs()) {
            cursorMs = replay.durationMs();
            playing = false;
        }
    }

    /**
     * Moves the camera to the given sample. When the sample is in another dimension, a
     * cross-dimension teleport is performed, at most once per cooldown interval.
     *
     * <p>{@code force} bypasses the free-camera guard so the camera can be placed even in
     * {@link CameraMode#FREE}.</p>
     */
    private static void teleportCamera(Minecraft mc, MinecraftServer server,
                                       ReplayData.PosSample sample, boolean force) {
        if (mc.f_91074_ == null) return;
        // In free mode the camera is piloted manually unless placement is forced.
        if (!force && cameraMode == CameraMode.FREE) return;

        if (!sample.dimension.equals(cameraDimension)) {
            long now = System.currentTimeMillis();
            // While the cooldown lasts the camera is not moved and cameraDimension keeps its old
            // value, so the switch is retried on a later tick.
            if (now - lastDimensionSwitchMs < DIMENSION_SWITCH_COOLDOWN_MS) return;
            lastDimensionSwitchMs = now;
            cameraDimension = sample.dimension;
            // The move happens later on the server thread; no local position is set on this path.
            teleportAcrossDimension(server, mc, sample);
            return;
        }

        Vec3 position = cameraPosition(sample);
        mc.f_91074_.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_, sample.yaw, sample.pitch);
        // Spectator mode has no collision, but any stale velocity would make the
        // camera drift on its own in the direction it was left.
        mc.f_91074_.m_20256_(Vec3.f_82478_);
        // Reset the previous position so rendering does not interpolate from the old spot.
        mc.f_91074_.m_146867_();
    }

    /**
     * Camera position for the active mode. The shoulder camera steps back from the
     * recorder along the recorded view axis by {@link #SHOULDER_DISTANCE}.
     */
    private static Vec3 cameraPosition(ReplayData.PosSample sample) {
        // EYE_HEIGHT is added and then removed again, so the net vertical offset in shoulder mode
        // is dy + 0.4 above the feet.
        double eyeY = sample.y + EYE_HEIGHT;
        if (cameraMode == CameraMode.FIRST_PERSON) {
            // The player position is at the feet, so the eye height is removed again.
            return new Vec3(sample.x, eyeY - EYE_HEIGHT, sample.z);
        }
        double yawRad = Math.toRadians(sample.yaw);
        double pitchRad = Math.toRadians(sample.pitch);
        // Yaw 0, pitch 0 gives horizontal 4, dx 0, dz 4, dy 0, so the camera sits at (x, y + 0.4,
        // z - 4). Pitch 30 gives horizontal about 3.46 and dy 2, so it sits at y + 2.4.
        double horizontal = Math.cos(pitchRad) * SHOULDER_DISTANCE;
        double dx = -Math.sin(yawRad) * horizontal;
        double dz = Math.cos(yawRad) * horizontal;
        double dy = Math.sin(pitchRad) * SHOULDER_DISTANCE;
        // A fixed raise on top of the look-axis offset.
        return new Vec3(sample.x - dx, eyeY + dy + 0.4 - EYE_HEIGHT, sample.z - dz);
    }

    private static void teleportAcrossDimension(MinecraftServer server, Minecraft mc,
                                                ReplayData.PosSample sample) {
        ResourceKey<Level> target = ReplayData.dimensionKey(sample.dimension);
        // Capture values needed within the lambda (they must be final).
        UUID uuid = mc.f_91074_ != null ? mc.f_91074_.m_20148_() : null;
        if (uuid == null) return;
        Vec3 position = cameraPosition(sample);
        float yaw = sample.yaw;
        float pitch = sample.pitch;

        server.execute(() -> {
            ServerLevel level = server.m_129880_(target);
            ServerPlayer player = server.m_6846_().m_11259_(uuid);
            if (level == null || player == null) {
                LOGGER.warn("Dimension {} indisponible dans le monde de replay", sample.dimension);
                return;
            }
            player.m_8999_(level, position.f_82479_, position.f_82480_, position.f_82481_,
                    yaw, pitch);
        });
    }

    /** Sets every level of the replay server to midday. */
    private static void applyReplayWorldRules(MinecraftServer server) {
        server.execute(() -> {
            for (ServerLevel level : server.m_129785_()) {
                level.m_8615_(6000L);
            }
        });
    }

    /** Switches the local player to spectator mode server-side, enabling free flight. */
    private static void setSpectator(MinecraftServer server, Minecraft mc) {
        UUID uuid = mc.f_91074_ != null ? mc.f_91074_.m_20148_() : null;
        if (uuid == null) return;
        server.execute(() -> {
            ServerPlayer player = server.m_6846_().m_11259_(uuid);
            if (player != null) player.m_143403_(GameType.SPECTATOR);
        });
    }

    @Nullable
    private static String currentLevelName(Minecraft mc) {
        MinecraftServer server = mc.m_91092_();
        if (server == null) return null;
        try {
            return server.m_129910_().m_5462_();
        } catch (Exception e) {
            return null;
        }
    }

    // --- Controls ----------------------------------------------------------------------

    public static void togglePlay() {
        if (state != State.ACTIVE) return;
        ReplayData replay = data;
        if (replay == null) return;
        if (!playing && cursorMs >= replay.durationMs()) {
            cursorMs = 0; // finished replay -> replay from the start
        }
        playing = !playing;
        // Restarting the clock keeps a long pause from being added to the cursor on the next
        // advance.
        lastAdvanceNanos = System.nanoTime();
    }

    /** Seeks relative to the current position, in milliseconds (negative = backwards). */
    public static void seekBy(long deltaMs) {
        seekTo(cursorMs + deltaMs);
    }

    /** Seeks to an absolute position in milliseconds, clamped to [0, duration]. */
    public static void seekTo(double targetMs) {
        if (state != State.ACTIVE) return;
        ReplayData replay = data;
        if (replay == null) return;
        // For example, with a 90 000 ms replay, a target of -5 000 gives 0 and a target of 120 000
        // gives 90 000.
        cursorMs = Math.max(0, Math.min(targetMs, replay.durationMs()));
        lastAdvanceNanos = System.nanoTime();
        ReplayData followed = getFollowedData();
        ReplayData.PosSample sample = followed != null ? followed.positionAt(cursorMs) : null;
        if (sample != null && !sample.dimension.equals(cameraDimension)) {
            // Allow an immediate dimension switch when seeking manually.
            lastDimensionSwitchMs = 0;
        }
    }

    /** Seeks to the next marker after the cursor (or the end of the replay). */
    public static void seekNextMarker() {
        ReplayData replay = data;
        if (replay == null) return;
        long next = replay.nextMarkerAfter(cursorMs);
        // A negative result means there is no marker after the cursor, so the seek goes to the
        // end.
        seekTo(next >= 0 ? next : replay.durationMs());
    }

    /** Seeks to the previous marker before the cursor (or the start of the replay). */
    public static void seekPreviousMarker() {
        ReplayData replay = data;
        if (replay == null) return;
        long previous = replay.previousMarkerBefore(cursorMs);
        // A negative result means there is no marker before the cursor, so the seek goes to the
        // start.
        seekTo(previous >= 0 ? previous : 0);
    }

    public static void changeSpeed(int direction) {
        // Clamped to the ends: from index 6 (16x) a further increase stays at 16x, and from index
        // 0 (0.25x) a further decrease stays at 0.25x.
        speedIndex = Math.max(0, Math.min(speedIndex + direction, SPEEDS.length - 1));
    }

    public static void cycleCameraMode() {
        cameraMode = cameraMode.next();
        lastAdvanceNanos = System.nanoTime();
    }

    public static void toggleHud() {
        hudVisible = !hudVisible;
    }

    // --- Teardown ----------------------------------------------------------------------

    /** Ends the replay: resets the session and deletes the replay world. */
    public static void stop() {
        if (state == State.IDLE) return;
        LOGGER.info("Fin de la session de replay");
        // Read before reset(), which clears worldName.
        String level = worldName;
        reset();
        if (level != null) {
            // The world is deleted later on the client thread.
            Minecraft mc = Minecraft.m_91087_();
            if (mc != null) {
                mc.execute(() -> WorldCreator.deleteReplayWorld(level));
            }
        }
    }

    /** Cancels a download-in-progress or an errored session without touching the world. */
    public static void cancel() {
        // LOADING and ERROR reset without deleting any world; every other state goes through
        // stop() and deletes the replay world.
        if (state == State.LOADING || state == State.ERROR) {
            reset();
        } else {
            stop();
        }
    }

    /**
     * Only the playback state is cleared. The match id, names and world name stay until the next
     * reset, and tick does nothing in ERROR.
     */
    private static void fail(String message) {
        LOGGER.warn("Chargement du replay en echec : {}", message);
        errorMessage = message;
        state = State.ERROR;
        data = null;
        editor = null;
        worldSource = null;
        rewinding = null;
        rebuildTotalChunks = 0;
        rewindInFlight = false;
        rewindDone = false;
        entities = null;
    }

    private static void reset() {
        generation++;
        state = State.IDLE;
        data = null;
        editor = null;
        entities = null;
        matchId = null;
        worldName = null;
        errorMessage = null;
        loadPhase = null;
        playerName = "";
        playerUuid = "";
        cosmetics = PlayerCosmetics.none();
        GhostPlayerRenderer.reset();
        opponentName = "";
        opponentUuid = "";
        opponentData = null;
        opponentCosmetics = PlayerCosmetics.none();
        followOpponent = false;
        formatVersion = 1;
        seed = 0;
        cursorMs = 0;
        playing = false;
        speedIndex = DEFAULT_SPEED_INDEX;
        cameraMode = CameraMode.SHOULDER;
        hudVisible = true;
        prepareTicks = 0;
        cameraDimension = null;
        lastDimensionSwitchMs = 0;
    }

    private static String unwrap(Throwable error) {
        Throwable cause = error;
        // Only CompletionException layers are peeled, so the message shown is the first cause of
        // any other type.
        while (cause.getCause() != null && cause instanceof CompletionException) {
            cause = cause.getCause();
        }
        String message = cause.getMessage();
        // A null or empty message falls back to the exception's simple class name, so the overlay
        // never shows an empty error.
        return (message == null || message.isEmpty()) ? cause.getClass().getSimpleName() : message;
    }

    // --- Read-only accessors -----------------------------------------------------------

    public static State getState() {
        return state;
    }

    public static boolean isBusy() {
        return state != State.IDLE;
    }

    public static boolean isActive() {
        return state == State.ACTIVE;
    }

    public static boolean isRebuilding() {
        return state == State.REBUILDING;
    }

    /** Whether the baked terrain belongs to the data set currently followed. */
    public static boolean worldMatchesFollowedPlayer() {
        ReplayData followed = getFollowedData();
        // No data at all counts as a match, so nothing prompts a rebuild.
        return followed == null || followed == worldSource;
    }

    @Nullable
    public static ReplayData getData() {
        return data;
    }

    @Nullable
    public static ReplayWorldEditor getEditor() {
        return editor;
    }

    @Nullable
    public static ReplayEntityManager getEntities() {
        return entities;
    }

    public static double getCursorMs() {
        return cursorMs;
    }

    public static boolean isPlaying() {
        return playing;
    }

    public static float getSpeed() {
        return SPEEDS[speedIndex];
    }

    public static CameraMode getCameraMode() {
        return cameraMode;
    }

    public static boolean isHudVisible() {
        return hudVisible;
    }

    public static String getPlayerName() {
        return playerName;
    }

    public static String getPlayerUuid() {
        return playerUuid;
    }

    public static PlayerCosmetics getCosmetics() {
        return cosmetics;
    }

    public static String getOpponentName() {
        return opponentName;
    }

    public static String getOpponentUuid() {
        return opponentUuid;
    }

    @Nullable
    public static ReplayData getOpponentData() {
        return opponentData;
    }

    public static PlayerCosmetics getOpponentCosmetics() {
        return opponentCosmetics;
    }

    /** Whether both sides' motion was recorded and the camera can switch between them. */
    public static boolean hasBothSides() {
        return opponentData != null;
    }

    public static boolean isFollowingOpponent() {
        return followOpponent;
    }

    /**
     * Swaps which half of the recorded match the camera rides.
     *
     * @return {@code false} when there is no second side to follow
     */
    public static boolean toggleFollowedPlayer() {
        if (opponentData == null) return false;
        followOpponent = !followOpponent;
        // Forces a teleport to the new subject on the next camera update.
        cameraDimension = null;
        return true;
    }

    public static String getFollowedName() {
        return followOpponent ? opponentName : playerName;
    }

    /** The recording whose position the camera follows. */
    @Nullable
    public static ReplayData getFollowedData() {
        // With no opponent recording this falls back to the player's data even while
        // followOpponent is set.
        if (followOpponent && opponentData != null) return opponentData;
        return data;
    }

    public static int getFormatVersion() {
        return formatVersion;
    }

    @Nullable
    public static String getMatchId() {
        return matchId;
    }

    @Nullable
    public static String getErrorMessage() {
        return errorMessage;
    }

    /** Current status line for the loading overlay. */
    public static String getStatusLine() {
        return switch (state) {
            case LOADING -> {
                ReplayLoader.Phase phase = loadPhase != null ? loadPhase : ReplayLoader.Phase.METADATA;
                yield switch (phase) {
                    case METADATA -> "Lecture des metadonnees...";
                    case SEED -> "Recuperation de la seed...";
                    case DOWNLOAD -> "Telechargement du replay...";
                    case DECODE -> "Decompression...";
                    case INDEX -> "Indexation des evenements...";
                };
            }
            case CREATING_WORLD -> "Regeneration du monde (seed " + seed + ")...";
            case PREPARING -> "Chargement des chunks...";
            case REBUILDING -> rebuildStatusLine();
            case ACTIVE -> "";
            case ERROR -> errorMessage != null ? errorMessage : "Erreur inconnue";
            case IDLE -> "";
        };
    }

    /** Formats a duration in milliseconds as {@code m:ss} or {@code h:mm:ss}. */
    public static String formatTime(double ms) {
        // The cast truncates, so 999.9 ms gives 0:00 and negative input is treated as 0. For
        // example, 65 000 ms gives 1:05 and 3 725 000 ms gives 1:02:05.
        long totalSeconds = (long) Math.max(0, ms) / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        return hours > 0
                ? String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.ROOT, "%d:%02d", minutes, seconds);
    }
}
