package com.valranix.ranked.replay.packet;

import com.google.gson.JsonObject;
import com.valranix.ranked.client.hud.GhostSkin;
import com.valranix.ranked.client.screen.RankedTitleScreen;
import com.valranix.ranked.client.screen.ReplayLoadingScreen;
import com.valranix.ranked.cosmetics.PlayerCosmetics;
import com.valranix.ranked.network.RestClient;
import com.valranix.ranked.replay.ReplaySession;
import com.valranix.ranked.replay.format.LwrReplayFormat;
import com.valranix.ranked.replay.format.SelfState;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ProgressScreen;

import org.slf4j.Logger;

/**
 * Visionneuse des replays par paquets (format v5).
 *
 * <p>Le flux principal du cote choisi est rejoue dans un monde client reconstruit par
 * {@link ReplayConnection}, comme pour le direct. Les trames self animent deux fantomes
 * ({@link GhostTrack}) : le joueur enregistre, lu dans le flux principal, et l'adversaire, lu dans
 * son flux self quand il existe. Le curseur avance au rythme de l'affichage ({@link #renderTick}),
 * a la vitesse choisie ; un saut en arriere repart du dernier point de relance du flux.
 *
 * <h2>Machine d'etats</h2>
 * <pre>
 *   IDLE ──start / startLocal──▶ LOADING ──flux indexes──▶ PREPARING ──monde reconstruit──▶ ACTIVE
 *   ACTIVE ──saut──▶ SEEKING ──paquets rejoues jusqu'a l'instant vise──▶ ACTIVE
 *   LOADING / PREPARING / ACTIVE / SEEKING ──erreur──▶ ERROR
 *   stop / cancel ──▶ IDLE
 * </pre>
 * <p>L'ecran de chargement des replays suit {@code LOADING} et {@code PREPARING}, et affiche les
 * echecs.
 */
public final class PacketReplaySession {

    private static final Logger LOGGER = LogUtils.getLogger();

    public enum State { IDLE, LOADING, PREPARING, ACTIVE, SEEKING, ERROR }

    /** Comportement de la camera du spectateur. */
    public enum CameraMode {
        /** Derriere l'epaule du joueur suivi. */
        SHOULDER,
        /** A la place du joueur suivi. */
        FIRST_PERSON,
        /** Camera libre : la lecture ne la deplace pas. */
        FREE;

        public CameraMode next() {
            // Wraps around: SHOULDER, FIRST_PERSON, FREE, then back to SHOULDER.
            return values()[(ordinal() + 1) % values().length];
        }
    }

    /** Etapes du chargement, pour la ligne d'etat. */
    private enum Step { DOWNLOAD, DOWNLOAD_OPPONENT, INDEX }

    /** Multiplicateurs de lecture, les memes que l'ancienne visionneuse ; l'index 2 est 1x. */
    private static final float[] SPEEDS = {0.25f, 0.5f, 1f, 2f, 4f, 8f, 16f};
    private static final int DEFAULT_SPEED_INDEX = 2;

    /** Budget de paquets rejoues par tick (ou par image) pendant la reconstruction et les sauts. */
    private static final int FRAME_BUDGET = 3_000;
    private static final long BYTE_BUDGET = 8L * 1024 * 1024;

    /** Plafond d'un flux telecharge (compresse). */
    private static final long MAX_DOWNLOAD_BYTES = 1L << 30;

    /** Resultat du chargement : les index des deux flux. */
    private record Loaded(ReplayIndex main, @Nullable ReplayIndex opponent) {
        void close() {
            main.close();
            if (opponent != null) opponent.close();
        }
    }

    // ─── État ───────────────────────────────────────────────────────────────

    private static volatile State state = State.IDLE;
    /**
     * Raised by every reset. Download and index results carry the value of their session, so a
     * result that arrives after a cancel or a new start is closed instead of used.
     */
    private static volatile int generation = 0;
    @Nullable private static volatile Step step = null;
    private static volatile long downloadedBytes = 0;

    /** Cote joue (1 ou 2) pour un replay du serveur, 0 pour un fichier local. */
    private static int playerSlot = 0;
    private static volatile String playerName = "";
    private static volatile String playerUuid = "";
    private static volatile String opponentName = "";
    private static volatile String opponentUuid = "";
    private static volatile PlayerCosmetics cosmetics = PlayerCosmetics.none();

    @Nullable private static ReplayConnection connection = null;
    /** Piste du joueur enregistre ; son index est celui du flux principal. */
    @Nullable private static GhostTrack primary = null;
    /** Piste de l'adversaire, sur son flux self ; null sans ce flux. */
    @Nullable private static GhostTrack opponent = null;

    /** Prochaine trame du flux principal a rejouer. */
    private static int nextFrame = 0;
    /** Saut en cours : premiere trame du saut, trame courante, borne exclue, instant vise. */
    private static int seekStartFrame = 0;
    private static int seekFrame = 0;
    private static int seekEndFrame = 0;
    private static double seekTargetMs = 0;

    private static volatile double cursorMs = 0;
    private static long lastAdvanceNanos = 0;
    private static volatile boolean playing = false;
    private static volatile int speedIndex = DEFAULT_SPEED_INDEX;
    private static volatile CameraMode cameraMode = CameraMode.SHOULDER;
    private static volatile boolean hudVisible = true;
    private static volatile boolean followOpponent = false;
    private static boolean pendingCameraJump = true;

    /** Vrai des que la session rejoue des paquets : tout monde present vient alors d'elle. */
    private static boolean ownsWorld = false;
    /** Trames du flux principal dont la charge utile n'a pas pu etre relue. */
    private static int readFailures = 0;
    @Nullable private static volatile String errorMessage = null;

    /** Garde contre un appel reentrant pendant le rejeu. */
    private static boolean working = false;

    private PacketReplaySession() {}

    // ─── Cycle de vie ───────────────────────────────────────────────────────

    /**
     * Telecharge puis ouvre le replay d'un match du serveur : le flux principal du cote
     * {@code slot} et, s'il existe, le flux self de l'autre cote.
     */
    public static void start(String matchId, int slot, JsonObject meta) {
        if (!canStart()) return;
        if (slot != 1 && slot != 2) {
            fail("Cote de replay invalide : " + slot);
            return;
        }
        reset();
        int session = generation;
        int other = slot == 1 ? 2 : 1;
        playerSlot = slot;
        // Names from the metadata; empty values are filled from the stream headers once indexed.
        JsonObject players = meta.has("players") && meta.get("players").isJsonObject()
                ? meta.getAsJsonObject("players") : new JsonObject();
        playerName = playerField(players, slot, "name");
        playerUuid = playerField(players, slot, "uuid");
        opponentName = playerField(players, other, "name");
        opponentUuid = playerField(players, other, "uuid");
        state = State.LOADING;
        step = Step.DOWNLOAD;
        LOGGER.info("Chargement du replay v5 {} (joueur {})", matchId, slot);

        Path cache = LocalReplays.cacheDirectory();
        String stem = matchId.replaceAll("[^A-Za-z0-9_-]", "_");
        Path mainFile = cache.resolve(stem + "-p" + slot + LocalReplays.EXTENSION);
        Path selfFile = cache.resolve(stem + "-p" + other + "-" + LwrReplayFormat.STREAM_SELF + LocalReplays.EXTENSION);
        // The main stream is sent without a stream name, as it was uploaded; the self stream names
        // itself.
        String download = "/replays/" + matchId + "/download?player=";
        try {
            fetchStream(download + slot, mainFile, session)
                    .thenCompose(main -> {
                        progress(session, Step.DOWNLOAD_OPPONENT);
                        return fetchStream(download + other + "&stream=" + LwrReplayFormat.STREAM_SELF,
                                selfFile, session)
                                .handle((self, error) -> {
                                    // The other side is optional: its absence is never fatal.
                                    if (error != null) {
                                        LOGGER.info("Flux self de l'adversaire indisponible (cote {}) : {}",
                                                other, describe(error));
                                        return null;
                                    }
                                    return self;
                                });
                    })
                    // Indexing decompresses the whole stream: it runs off the client thread even
                    // when both streams came from the cache.
                    .thenApplyAsync(self -> {
                        progress(session, Step.INDEX);
                        return openIndexes(mainFile, self, cache, session);
                    })
                    .whenComplete((loaded, error) -> deliver(session, loaded, error));
        } catch (RuntimeException e) {
            // An unusable server address fails before any request.
            fail(describe(e));
        }
    }

    /** Ouvre un enregistrement local, avec son compagnon {@code -self} s'il en a un. */
    public static void startLocal(LocalReplays.Entry entry) {
        if (!canStart()) return;
        reset();
        int session = generation;
        playerName = entry.playerName();
        playerUuid = entry.playerUuid();
        state = State.LOADING;
        step = Step.INDEX;
        LOGGER.info("Ouverture du replay local {}", entry.file().getFileName());

        Path cache = LocalReplays.cacheDirectory();
        CompletableFuture.supplyAsync(() -> openIndexes(entry.file(), entry.selfFile(), cache, session))
                .whenComplete((loaded, error) -> deliver(session, loaded, error));
    }

    /** Refuse une ouverture pendant une session, ou depuis un monde ouvert. */
    private static boolean canStart() {
        // A new session can start from ERROR as well as IDLE; reset() then clears the old error.
        if (state != State.IDLE && state != State.ERROR) {
            LOGGER.warn("Session de replay deja en cours ({}), demande ignoree", state);
            return false;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != null) {
            fail("Quittez le monde avant d'ouvrir un replay");
            return false;
        }
        return true;
    }

    // ─── Chargement ─────────────────────────────────────────────────────────

    /**
     * Flux du cache s'il y est deja, sinon telecharge. Le telechargement passe par un fichier
     * {@code .part} renomme a la fin, pour qu'un flux interrompu ne soit jamais pris pour complet.
     */
    private static CompletableFuture<Path> fetchStream(String path, Path target, int session) {
        if (isCached(target)) {
            return CompletableFuture.completedFuture(target);
        }
        Path part = target.resolveSibling(target.getFileName() + ".part");
        return RestClient.download(path, part, MAX_DOWNLOAD_BYTES, total -> {
            if (session == generation) downloadedBytes = total;
        }).thenApply(total -> {
            try {
                Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new CompletionException(e);
            }
            return target;
        });
    }

    private static boolean isCached(Path file) {
        try {
            return Files.isRegularFile(file) && Files.size(file) > 0;
        } catch (IOException e) {
            return false;
        }
    }

    private static void progress(int session, Step next) {
        // Written from download threads: a late write from an old session is ignored.
        if (session != generation) return;
        step = next;
        downloadedBytes = 0;
    }

    /**
     * Indexe les deux flux ; les bruts decompresses vont dans le cache. Seul l'echec du flux
     * principal est fatal.
     */
    private static Loaded openIndexes(Path mainFile, @Nullable Path selfFile, Path cache, int session) {
        // The session number keeps the raw file of a cancelled opening, still being written, apart
        // from the one of a new opening of the same replay.
        String suffix = "." + session + ".raw";
        ReplayIndex main;
        try {
            main = ReplayIndex.open(mainFile, cache.resolve(mainFile.getFileName() + suffix));
        } catch (IOException e) {
            throw new CompletionException(e);
        }
        ReplayIndex self = null;
        if (selfFile != null) {
            try {
                self = ReplayIndex.open(selfFile, cache.resolve(selfFile.getFileName() + suffix));
            } catch (IOException e) {
                LOGGER.info("Flux self de l'adversaire illisible : {}", e.toString());
            }
        }
        return new Loaded(main, self);
    }

    /** Remonte le resultat sur le thread client. */
    private static void deliver(int session, @Nullable Loaded loaded, @Nullable Throwable error) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null) {
            if (loaded != null) loaded.close();
            return;
        }
        mc.execute(() -> {
            // A cancel or a new start during the download moves the generation on, so a late
            // result is closed here and its raw files deleted.
            if (session != generation || state != State.LOADING) {
                if (loaded != null) loaded.close();
                return;
            }
            if (error != null || loaded == null) {
                fail(error == null ? "Replay illisible" : describe(error));
            } else {
                onLoaded(mc, loaded);
            }
        });
    }

    private static void onLoaded(Minecraft mc, Loaded loaded) {
        ReplayIndex mainIndex = loaded.main();
        ReplayIndex selfIndex = loaded.opponent();
        JsonObject header = mainIndex.header();
        playerName = firstNonEmpty(playerName, headerString(header, "playerName"),
                playerSlot > 0 ? "Joueur " + playerSlot : "Joueur");
        playerUuid = firstNonEmpty(playerUuid, headerString(header, "playerUuid"), "");

        if (selfIndex != null) {
            JsonObject selfHeader = selfIndex.header();
            String selfUuid = headerString(selfHeader, "playerUuid");
            // A companion recorded by the same player is not a second side: its samples are already
            // in the main stream.
            if (selfUuid != null && selfUuid.equalsIgnoreCase(playerUuid)) {
                LOGGER.info("Flux self du meme joueur ignore : pas de second cote");
                selfIndex.close();
                selfIndex = null;
            } else {
                opponentName = firstNonEmpty(opponentName, headerString(selfHeader, "playerName"), "Adversaire");
                opponentUuid = firstNonEmpty(opponentUuid, selfUuid, "");
            }
        }
        if (selfIndex == null && playerSlot > 0) {
            // The opponent is still named, so the HUD can say that their replay is missing.
            opponentName = firstNonEmpty(opponentName, "Joueur " + (playerSlot == 1 ? 2 : 1));
        }

        cosmetics = PlayerCosmetics.resolve(playerUuid);
        primary = new GhostTrack(mainIndex, GhostTrack.PRIMARY_ENTITY_ID, playerName, playerUuid);
        opponent = selfIndex == null ? null
                : new GhostTrack(selfIndex, GhostTrack.OPPONENT_ENTITY_ID, opponentName, opponentUuid);
        try {
            connection = ReplayConnection.open(mc);
        } catch (RuntimeException e) {
            fail("Connexion de relecture impossible : " + describe(e));
            return;
        }
        nextFrame = 0;
        // From here on, any level comes from the replayed packets: start refused an open world.
        ownsWorld = true;
        state = State.PREPARING;
        LOGGER.info("Replay pret : {} ({} trames, {} ms){}{}", playerName, mainIndex.frameCount(),
                mainIndex.durationMs(), opponent != null ? ", adversaire " + opponentName : "",
                mainIndex.isTruncated() ? ", tronque" : "");
    }

    // ─── Tick ───────────────────────────────────────────────────────────────

    /** Appelee chaque tick client : reconstruction, sauts et fin de session. */
    public static void tick() {
        State current = state;
        if (current != State.PREPARING && current != State.ACTIVE && current != State.SEEKING) return;
        if (working) return;
        Minecraft mc = Minecraft.m_91087_();
        ReplayConnection local = connection;
        GhostTrack track = primary;
        if (mc == null || local == null || track == null) return;
        working = true;
        try {
            local.drainOutbound();
            switch (current) {
                case PREPARING -> tickPreparing(mc, local, track.index());
                case SEEKING -> tickSeeking(mc, local, track.index());
                default -> {
                    if (mc.f_91073_ == null || mc.f_91074_ == null) {
                        // Monde ou joueur disparu (le joueur a quitte) : fin de la session.
                        stop();
                    }
                }
            }
        } finally {
            working = false;
        }
    }

    /**
     * Rejoue l'instantane d'entree (les trames a t = 0) par tranches bornees ; une fois epuise, le
     * monde et le joueur doivent exister pour passer en {@code ACTIVE}.
     */
    private static void tickPreparing(Minecraft mc, ReplayConnection local, ReplayIndex index) {
        int end = index.firstFrameAtOrAfter(1);
        nextFrame = applyFrames(local, index, nextFrame, end, false);
        // Leftover frames wait for the next tick.
        if (nextFrame < end) return;

        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            fail("Le monde du replay n'a pas pu etre reconstruit");
            return;
        }
        mc.m_91152_(null);
        cursorMs = 0;
        jumpTracks(mc);
        playing = true;
        pendingCameraJump = true;
        // The clock restarts so the time spent preparing is not added on the first advance.
        lastAdvanceNanos = System.nanoTime();
        state = State.ACTIVE;
        LOGGER.info("Lecture du replay demarree ({} ms)", index.durationMs());
    }

    /** Rejoue en avance rapide jusqu'a l'instant vise, puis reprend la lecture la. */
    private static void tickSeeking(Minecraft mc, ReplayConnection local, ReplayIndex index) {
        seekFrame = applyFrames(local, index, seekFrame, seekEndFrame, true);
        if (seekFrame < seekEndFrame) return;

        nextFrame = seekFrame;
        cursorMs = seekTargetMs;
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            fail("Le monde du replay a ete perdu pendant le saut");
            return;
        }
        jumpTracks(mc);
        pendingCameraJump = true;
        lastAdvanceNanos = System.nanoTime();
        state = State.ACTIVE;
    }

    /**
     * Rejoue les paquets des trames {@code from} (incluse) a {@code end} (exclue), dans la limite
     * du budget ; rend la premiere trame non rejouee. Les trames self et les marqueurs sont laisses
     * aux pistes.
     */
    private static int applyFrames(ReplayConnection local, ReplayIndex index, int from, int end, boolean fastForward) {
        int frame = from;
        int packets = 0;
        long bytes = 0;
        while (frame < end && packets < FRAME_BUDGET && bytes < BYTE_BUDGET) {
            if (index.kindAt(frame) == LwrReplayFormat.FRAME_PACKET) {
                try {
                    byte[] payload = index.payload(frame);
                    local.apply(index.packetIdAt(frame), payload, fastForward);
                    bytes += payload.length;
                } catch (IOException e) {
                    readFailures++;
                    LOGGER.debug("Trame {} du replay illisible : {}", frame, e.toString());
                }
                packets++;
            }
            frame++;
        }
        return frame;
    }

    /** Pose directement les fantomes a l'etat du curseur, sans rattrapage. */
    private static void jumpTracks(Minecraft mc) {
        GhostTrack track = primary;
        if (track != null) track.advanceTo(cursorMs, mc.f_91073_, true);
        GhostTrack other = opponent;
        if (other != null) other.advanceTo(cursorMs, mc.f_91073_, true);
    }

    /** Appelee a chaque image : avance le curseur, rejoue ce qu'il atteint et place la camera. */
    public static void renderTick() {
        if (state != State.ACTIVE || working) return;
        Minecraft mc = Minecraft.m_91087_();
        ReplayConnection local = connection;
        GhostTrack track = primary;
        if (mc == null || local == null || track == null || mc.f_91073_ == null || mc.f_91074_ == null) return;
        working = true;
        try {
            ReplayIndex index = track.index();
            advanceCursor(mc, index);
            // Frames are due up to the cursor: the first frame after it bounds this pass.
            int end = index.firstFrameAtOrAfter(Math.floor(cursorMs) + 1);
            nextFrame = applyFrames(local, index, nextFrame, end, false);
            // The packets may have replaced the level (respawn in another dimension), so it is
            // read again for the ghosts.
            track.advanceTo(cursorMs, mc.f_91073_, false);
            GhostTrack other = opponent;
            if (other != null) other.advanceTo(cursorMs, mc.f_91073_, false);
            placeCamera(mc);
        } finally {
            working = false;
        }
    }

    private static void advanceCursor(Minecraft mc, ReplayIndex index) {
        long now = System.nanoTime();
        // The clock moves even when stopped, so a pause is never added to the cursor later.
        long elapsedNanos = now - lastAdvanceNanos;
        lastAdvanceNanos = now;
        if (!playing || mc.m_91104_()) return;
        // For example, 50 ms of real time at 4x moves the cursor 200 ms.
        cursorMs += elapsedNanos / 1_000_000.0 * SPEEDS[speedIndex];
        if (cursorMs >= index.durationMs()) {
            cursorMs = index.durationMs();
            playing = false;
        }
    }

    /** Place la camera sur le joueur suivi selon le mode choisi. */
    private static void placeCamera(Minecraft mc) {
        GhostTrack followed = followedTrack();
        SelfState sample = followed == null ? null : followed.interpolatedAt(cursorMs);
        // Tant qu'aucun etat du joueur suivi n'est connu, la camera reste libre.
        CameraMode effectiveMode = sample == null ? CameraMode.FREE : cameraMode;
        boolean firstPerson = effectiveMode == CameraMode.FIRST_PERSON;
        SpectatorCamera.applyGameMode(mc, effectiveMode);
        applyGhostVisibility(mc, followed, firstPerson);

        boolean snap = pendingCameraJump;
        // In FREE mode the camera is left alone unless a jump is pending, as after a seek.
        if (sample == null || (!snap && effectiveMode == CameraMode.FREE)) return;
        // The world shown is the recorded player's: a followed opponent in another dimension
        // cannot be reached, and the pending jump waits for their return.
        if (!followedVisible()) return;

        pendingCameraJump = false;
        SpectatorCamera.place(mc, sample, firstPerson, snap);
    }

    /** Masque le fantome suivi en vue a la premiere personne et y cale la camera. */
    private static void applyGhostVisibility(Minecraft mc, @Nullable GhostTrack followed, boolean firstPerson) {
        for (GhostTrack track : new GhostTrack[]{primary, opponent}) {
            ReplayGhostPlayer ghost = track == null ? null : track.ghost();
            if (ghost != null) ghost.setHidden(firstPerson && track == followed);
        }
        ReplayGhostPlayer ghost = followed == null ? null : followed.ghost();
        if (firstPerson) ReplayCameraView.follow(mc, ghost);
        else ReplayCameraView.clear();
    }

    // ─── Commandes ──────────────────────────────────────────────────────────

    public static void togglePlay() {
        if (state != State.ACTIVE) return;
        if (!playing && cursorMs >= getDurationMs()) {
            // Replay fini : on repart du debut, en lecture.
            playing = true;
            seekTo(0);
            return;
        }
        playing = !playing;
        lastAdvanceNanos = System.nanoTime();
    }

    /** Saut relatif au curseur, en ms (negatif = en arriere). */
    public static void seekBy(long deltaMs) {
        seekTo(cursorMs + deltaMs);
    }

    /**
     * Saut a un instant absolu, borne a [0, duree]. En avant, les paquets sont rejoues depuis le
     * curseur ; en arriere, depuis le dernier point de relance avant l'instant vise.
     */
    public static void seekTo(double targetMs) {
        if (state != State.ACTIVE) return;
        GhostTrack track = primary;
        if (track == null) return;
        ReplayIndex index = track.index();
        double target = Math.max(0, Math.min(targetMs, index.durationMs()));
        if (target >= cursorMs) {
            seekStartFrame = nextFrame;
        } else {
            seekStartFrame = index.restartPointBefore(target);
            // The restart rebuilds the level that holds the ghosts: they are dropped and placed
            // again at the end of the seek.
            track.reset();
            GhostTrack other = opponent;
            if (other != null) other.reset();
        }
        seekFrame = seekStartFrame;
        seekEndFrame = index.firstFrameAtOrAfter(Math.floor(target) + 1);
        seekTargetMs = target;
        state = State.SEEKING;
    }

    /** Saut au prochain marqueur du joueur suivi (ou a la fin). */
    public static void seekNextMarker() {
        GhostTrack followed = followedTrack();
        if (followed == null) return;
        long next = followed.index().nextMarkerAfter(cursorMs);
        seekTo(next >= 0 ? next : getDurationMs());
    }

    /** Saut au marqueur precedent du joueur suivi (ou au debut). */
    public static void seekPreviousMarker() {
        GhostTrack followed = followedTrack();
        if (followed == null) return;
        long previous = followed.index().previousMarkerBefore(cursorMs);
        seekTo(previous >= 0 ? previous : 0);
    }

    public static void changeSpeed(int direction) {
        // Clamped to the ends: 16x stays 16x, 0.25x stays 0.25x.
        speedIndex = Math.max(0, Math.min(speedIndex + direction, SPEEDS.length - 1));
    }

    public static void cycleCameraMode() {
        cameraMode = cameraMode.next();
        pendingCameraJump = true;
    }

    /**
     * Bascule la camera entre le joueur enregistre et l'adversaire.
     *
     * @return {@code false} sans second cote a suivre
     */
    public static boolean toggleFollowedPlayer() {
        if (opponent == null) return false;
        followOpponent = !followOpponent;
        pendingCameraJump = true;
        return true;
    }

    public static void toggleHud() {
        hudVisible = !hudVisible;
    }

    // ─── Erreurs et fin ─────────────────────────────────────────────────────

    /** Coupe la session et rend l'utilisateur a l'ecran-titre ranked. */
    public static void stop() {
        if (state == State.IDLE) return;
        LOGGER.info("Fin de la session de replay");
        Minecraft mc = Minecraft.m_91087_();
        // Read before reset() clears them.
        boolean hadLevel = ownsWorld && mc != null && mc.f_91073_ != null;
        ReplayConnection local = connection;
        reset();

        if (mc != null) {
            // Avec un monde ouvert, on passe d'abord par l'ecran de progression.
            if (hadLevel) mc.m_91320_(new ProgressScreen(true));
            if (local != null) local.close();
            mc.m_91152_(new RankedTitleScreen());
        } else if (local != null) {
            local.close();
        }
    }

    /** Abandon : sans monde (chargement, echec), l'ecran de chargement reprend la main seul. */
    public static void cancel() {
        if (state == State.LOADING || state == State.ERROR) {
            // A download still running is left to finish; its result is dropped by generation.
            reset();
            return;
        }
        stop();
    }

    private static void fail(String message) {
        LOGGER.warn("Replay en echec : {}", message);
        Minecraft mc = Minecraft.m_91087_();
        boolean hadWorld = ownsWorld && mc != null && mc.f_91073_ != null;
        ReplayConnection local = connection;
        reset();
        // reset() sets IDLE and clears the message, so the error is written after it.
        errorMessage = message;
        state = State.ERROR;

        if (mc == null) {
            if (local != null) local.close();
            return;
        }
        if (hadWorld) mc.m_91320_(new ProgressScreen(true));
        if (local != null) local.close();
        // L'ecran de chargement affiche le message d'erreur.
        if (!(mc.f_91080_ instanceof ReplayLoadingScreen)) {
            mc.m_91152_(new ReplayLoadingScreen());
        }
    }

    private static void reset() {
        generation++;
        // Ghosts are despawned and raw files deleted before the references are dropped.
        GhostTrack track = primary;
        GhostTrack other = opponent;
        if (track != null) {
            track.despawn();
            track.index().close();
        }
        if (other != null) {
            other.despawn();
            other.index().close();
        }
        state = State.IDLE;
        step = null;
        downloadedBytes = 0;
        playerSlot = 0;
        playerName = "";
        playerUuid = "";
        opponentName = "";
        opponentUuid = "";
        cosmetics = PlayerCosmetics.none();
        connection = null;
        primary = null;
        opponent = null;
        nextFrame = 0;
        seekStartFrame = 0;
        seekFrame = 0;
        seekEndFrame = 0;
        seekTargetMs = 0;
        cursorMs = 0;
        lastAdvanceNanos = 0;
        playing = false;
        speedIndex = DEFAULT_SPEED_INDEX;
        cameraMode = CameraMode.SHOULDER;
        hudVisible = true;
        followOpponent = false;
        pendingCameraJump = true;
        ownsWorld = false;
        readFailures = 0;
        errorMessage = null;
        ReplayCameraView.clear();
        GhostSkin.reset();
    }

    // ─── Accesseurs ─────────────────────────────────────────────────────────

    public static State getState() { return state; }

    /** Vrai des qu'une session existe, y compris en echec (l'ecran de chargement en montre l'erreur). */
    public static boolean isBusy() { return state != State.IDLE; }

    public static boolean isActive() { return state == State.ACTIVE; }

    public static boolean isSeeking() { return state == State.SEEKING; }

    public static boolean isPlaying() { return playing; }

    public static boolean isHudVisible() { return hudVisible; }

    public static CameraMode getCameraMode() { return cameraMode; }

    public static float getSpeed() { return SPEEDS[speedIndex]; }

    public static double getCursorMs() { return cursorMs; }

    /** Duree du flux principal. */
    public static long getDurationMs() {
        GhostTrack track = primary;
        return track == null ? 0 : track.index().durationMs();
    }

    /** Meme format que l'ancienne visionneuse : {@code m:ss} ou {@code h:mm:ss}. */
    public static String formatTime(double ms) {
        return ReplaySession.formatTime(ms);
    }

    public static String getPlayerName() { return playerName; }

    public static String getOpponentName() { return opponentName; }

    public static String getFollowedName() {
        return isFollowingOpponent() ? opponentName : playerName;
    }

    /** Les deux cotes sont animes : le flux self de l'adversaire a pu etre lu. */
    public static boolean hasBothSides() { return opponent != null; }

    public static boolean isFollowingOpponent() { return followOpponent && opponent != null; }

    /** Faux si le joueur suivi est dans une autre dimension que le monde affiche. */
    public static boolean followedVisible() {
        GhostTrack followed = followedTrack();
        String dimension = followed == null ? null : followed.dimension();
        Minecraft mc = Minecraft.m_91087_();
        // An unknown dimension, or no level yet, is not reported as elsewhere.
        if (dimension == null || mc == null || mc.f_91073_ == null) return true;
        return dimension.equals(mc.f_91073_.m_46472_().m_135782_().toString());
    }

    /** Etat interpole du joueur suivi au curseur. */
    @Nullable
    public static SelfState followedState() { return stateOf(followedTrack()); }

    @Nullable
    public static SelfState primaryState() { return stateOf(primary); }

    @Nullable
    public static SelfState opponentState() { return stateOf(opponent); }

    @Nullable
    public static String primaryDimension() {
        GhostTrack track = primary;
        return track == null ? null : track.dimension();
    }

    @Nullable
    public static String opponentDimension() {
        GhostTrack track = opponent;
        return track == null ? null : track.dimension();
    }

    /** Marqueurs de la frise : ceux du joueur suivi, que les sauts d'evenement parcourent. */
    public static List<ReplayIndex.Marker> markers() { return markersOf(followedTrack()); }

    public static List<ReplayIndex.Marker> primaryMarkers() { return markersOf(primary); }

    public static List<ReplayIndex.Marker> opponentMarkers() { return markersOf(opponent); }

    /** Un des flux s'arrete avant sa fin (plafond de volume, morceau perdu, fichier coupe). */
    public static boolean isTruncated() {
        GhostTrack track = primary;
        GhostTrack other = opponent;
        return (track != null && track.index().isTruncated()) || (other != null && other.index().isTruncated());
    }

    /** Paquets refuses a la relecture, plus les trames dont la charge utile n'a pas pu etre relue. */
    public static int packetFailures() {
        ReplayConnection current = connection;
        return (current == null ? 0 : current.failureCount()) + readFailures;
    }

    /** Cosmetiques du joueur enregistre. */
    public static PlayerCosmetics getCosmetics() { return cosmetics; }

    public static String getStatusLine() {
        return switch (state) {
            case LOADING -> loadingLine();
            case PREPARING -> "Reconstruction du monde...";
            case SEEKING -> {
                // For example, 1,000 of 4,000 frames replayed shows 25 %.
                int total = Math.max(1, seekEndFrame - seekStartFrame);
                int done = Math.max(0, Math.min(total, seekFrame - seekStartFrame));
                yield "Saut vers " + formatTime(seekTargetMs) + " (" + done * 100 / total + " %)";
            }
            case ERROR -> errorMessage != null ? errorMessage : "Erreur inconnue";
            default -> "";
        };
    }

    private static String loadingLine() {
        Step current = step;
        long bytes = downloadedBytes;
        String size = bytes > 0 ? " (" + (bytes >> 20) + " Mo)" : "";
        if (current == null) return "Preparation du replay...";
        return switch (current) {
            case DOWNLOAD -> "Telechargement du replay..." + size;
            case DOWNLOAD_OPPONENT -> "Telechargement du replay adverse..." + size;
            case INDEX -> "Indexation du replay...";
        };
    }

    // ─── Aides ──────────────────────────────────────────────────────────────

    /** Piste suivie par la camera ; celle du joueur enregistre sans second cote. */
    @Nullable
    private static GhostTrack followedTrack() {
        GhostTrack other = opponent;
        return followOpponent && other != null ? other : primary;
    }

    @Nullable
    private static SelfState stateOf(@Nullable GhostTrack track) {
        return track == null ? null : track.interpolatedAt(cursorMs);
    }

    private static List<ReplayIndex.Marker> markersOf(@Nullable GhostTrack track) {
        return track == null ? List.of() : track.index().markers();
    }

    private static String playerField(JsonObject players, int slot, String key) {
        String side = "p" + slot;
        if (!players.has(side) || !players.get(side).isJsonObject()) return "";
        JsonObject entry = players.getAsJsonObject(side);
        return entry.has(key) && !entry.get(key).isJsonNull() ? entry.get(key).getAsString() : "";
    }

    @Nullable
    private static String headerString(JsonObject header, String key) {
        if (!header.has(key) || header.get(key).isJsonNull()) return null;
        try {
            return header.get(key).getAsString();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String firstNonEmpty(@Nullable String... values) {
        for (String value : values) {
            if (value != null && !value.isEmpty()) return value;
        }
        return "";
    }

    private static String describe(Throwable error) {
        Throwable root = error;
        while (root instanceof CompletionException && root.getCause() != null) root = root.getCause();
        String message = root.getMessage();
        return message != null && !message.isEmpty() ? message : root.getClass().getSimpleName();
    }
}
