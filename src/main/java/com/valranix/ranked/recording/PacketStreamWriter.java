/*
 * Writes one named replay stream for a match as a chain of gzip members, each uploaded as a base64
 * REPLAY_CHUNK with a rising chunkIndex. The constructor opens the first member and writes the
 * header into it. writeFrame appends frames and cuts the member when raw size, compressed size or
 * age reaches its threshold; finish makes the last cut and leaves no member open. Every uploaded
 * chunk is fed to a running SHA-256 and counted. Any I/O failure sets broken, after which
 * writeFrame and finish do nothing.
 */
package com.valranix.ranked.recording;

import com.google.gson.JsonObject;
import com.valranix.ranked.network.NetworkManager;
import com.valranix.ranked.replay.format.LwrReplayFormat;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

import javax.annotation.Nullable;

import org.slf4j.Logger;

final class PacketStreamWriter {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * A member is cut when any one of these three thresholds is reached, checked after each frame.
     */
    private static final int CUT_COMPRESSED_BYTES = 400 * 1024;
    private static final int CUT_RAW_BYTES = 480 * 1024;
    private static final long CUT_INTERVAL_MS = 20_000L;

    /**
     * Chunks above this are still uploaded; they are only logged as too large.
     */
    private static final int SERVER_CHUNK_LIMIT_BYTES = 512 * 1024;

    private final String matchId;
    private final String streamName;

    /**
     * Receives the compressed output of the current member; a fresh buffer replaces it at each
     * cut.
     */
    private LwrReplayFormat.Buffer compressed = new LwrReplayFormat.Buffer(64 * 1024);
    @Nullable private GZIPOutputStream gzip;

    /**
     * Not reset at a cut, so time deltas run on across members.
     */
    private long lastFrameTimeMs = 0L;

    /**
     * An estimate of the bytes in the open member: each frame adds its payload length plus 16.
     */
    private int rawInMember = 0;
    private long memberStartedAtMs = System.currentTimeMillis();

    private int chunkIndex = 0;
    /**
     * Volatile so a read from another thread sees the latest count; chunkIndex, by contrast, is
     * not volatile.
     */
    private volatile long compressedBytes = 0L;
    private volatile int frameCount = 0;

    /**
     * Null when SHA-256 is unavailable, in which case sha256Hex returns "unavailable".
     */
    @Nullable private MessageDigest sha256;

    private volatile boolean broken = false;

    /**
     * A header write failure marks the writer broken, so the stream produces no frames.
     */
    PacketStreamWriter(final String matchId, final String streamName, final String headerJson) {
        this.matchId = matchId;
        this.streamName = streamName;
        try {
            this.sha256 = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            LOGGER.error("SHA-256 indisponible : l'integrite du replay ne pourra pas etre verifiee", e);
            this.sha256 = null;
        }
        try {
            openMember();
            LwrReplayFormat.writeHeader(requireGzip(), headerJson);
        } catch (IOException e) {
            fail("en-tete", e);
        }
    }

    /**
     * Uses the same frame layout as the live encoder. Only the first length bytes of payload are
     * written. The cut test runs after the frame, so a frame never straddles two members, and one
     * very large frame can push a member past every threshold.
     */
    void writeFrame(final int kind, final long timeMs, final int packetId,
                    final byte[] payload, final int length) {
        // After finish() the member is closed (gzip null): nothing more is written.
        if (broken || gzip == null) return;
        try {
            GZIPOutputStream out = requireGzip();
            long delta = Math.max(0L, timeMs - lastFrameTimeMs);
            lastFrameTimeMs = Math.max(lastFrameTimeMs, timeMs);
            LwrReplayFormat.writeVarInt(out, kind);
            LwrReplayFormat.writeVarInt(out, (int) Math.min(delta, Integer.MAX_VALUE));
            if (kind == LwrReplayFormat.FRAME_PACKET) {
                LwrReplayFormat.writeVarInt(out, packetId);
            }
            LwrReplayFormat.writeVarInt(out, length);
            out.write(payload, 0, length);
            frameCount++;
            // Example: a 100-byte payload adds 116, so about 4,237 such frames reach
            // CUT_RAW_BYTES.
            rawInMember += length + 16;
            if (rawInMember >= CUT_RAW_BYTES
                    || compressed.size() >= CUT_COMPRESSED_BYTES
                    || System.currentTimeMillis() - memberStartedAtMs >= CUT_INTERVAL_MS) {
                cut(false);
            }
        } catch (IOException e) {
            fail("trame", e);
        }
    }

    void finish() {
        if (broken) return;
        // The final cut leaves gzip null, so later writeFrame and finish calls do nothing; broken
        // stays false unless the cut failed, so stop() can still announce an intact stream.
        cut(true);
    }

    /**
     * Closing the member writes its gzip trailer into compressed, making the bytes a complete gzip
     * member; concatenated members still decompress as one gzip stream. gzip is nulled before
     * reopen so a failed close or open leaves no stale stream.
     */
    private void cut(final boolean isFinal) {
        GZIPOutputStream out = gzip;
        if (out == null) return;
        try {
            out.close();
        } catch (IOException e) {
            fail("fermeture du membre gzip", e);
            return;
        }
        gzip = null;
        byte[] bytes = compressed.toByteArray();
        compressed = new LwrReplayFormat.Buffer(64 * 1024);
        if (bytes.length == 0) {
            if (!isFinal) reopen();
            return;
        }
        if (bytes.length > SERVER_CHUNK_LIMIT_BYTES) {
            LOGGER.error("Morceau {} du flux {} : {} octets, au-dela du plafond serveur de {} "
                            + "— il sera refuse et le replay sera incomplet",
                    chunkIndex, streamName, bytes.length, SERVER_CHUNK_LIMIT_BYTES);
        }
        // The hash covers compressed chunks in chunkIndex order, including chunks whose upload is
        // then lost.
        if (sha256 != null) sha256.update(bytes);
        compressedBytes += bytes.length;
        upload(chunkIndex, Base64.getEncoder().encodeToString(bytes), bytes.length);
        // The index advances even when the upload failed, so the server sees a gap rather than a
        // reused index.
        chunkIndex++;
        if (!isFinal) reopen();
    }

    private void reopen() {
        try {
            openMember();
        } catch (IOException e) {
            fail("ouverture d'un membre gzip", e);
        }
    }

    /**
     * Resets the cut counters so each member's size and age are measured from its own start.
     */
    private void openMember() throws IOException {
        gzip = new GZIPOutputStream(compressed, 16 * 1024) {
            {
                def.setLevel(Deflater.BEST_COMPRESSION);
            }
        };
        memberStartedAtMs = System.currentTimeMillis();
        rawInMember = 0;
    }

    private GZIPOutputStream requireGzip() throws IOException {
        GZIPOutputStream out = gzip;
        if (out == null) throw new IOException("flux ferme");
        return out;
    }

    /**
     * broken is never cleared; the writer stays inert from here on.
     */
    private void fail(final String what, final Exception e) {
        broken = true;
        LOGGER.error("Flux de replay {} interrompu ({}) : {}", streamName, what, e.toString());
    }

    /**
     * When not connected the chunk is dropped with a warning, not retried, and a send exception is
     * treated the same way.
     */
    private void upload(final int index, final String dataBase64, final int size) {
        if (!NetworkManager.isConnected()) {
            LOGGER.warn("Morceau {} du flux {} perdu : non connecte ({} octets)", index, streamName, size);
            return;
        }
        JsonObject payload = new JsonObject();
        payload.addProperty("matchId", matchId);
        payload.addProperty("chunkIndex", index);
        payload.addProperty("dataBase64", dataBase64);
        // Le flux principal est envoye sans nom de flux.
        if (!"main".equals(streamName)) {
            payload.addProperty("stream", streamName);
        }
        try {
            NetworkManager.send("REPLAY_CHUNK", payload);
        } catch (Exception e) {
            LOGGER.warn("Morceau {} du flux {} perdu : {}", index, streamName, e.toString());
        }
    }

    int chunkCount() {
        return chunkIndex;
    }

    long compressedBytes() {
        return compressedBytes;
    }

    int frameCount() {
        return frameCount;
    }

    boolean isBroken() {
        return broken;
    }

    @Nullable private String finalSha;

    /**
     * The first call digests and caches the result. MessageDigest.digest also resets the hasher,
     * so this belongs after the final cut, and repeat calls return the cached value.
     */
    String sha256Hex() {
        String cached = finalSha;
        if (cached != null) return cached;
        finalSha = computeSha();
        return finalSha;
    }

    /**
     * Gives lowercase hex, two digits per byte. Example: byte 0x3A gives "3a"; byte -1 gives "ff",
     * because the & 0xF masks drop the sign bits.
     */
    private String computeSha() {
        if (sha256 == null) return "unavailable";
        byte[] hash = sha256.digest();
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            hex.append(Character.forDigit((b >> 4) & 0xF, 16));
            hex.append(Character.forDigit(b & 0xF, 16));
        }
        return hex.toString();
    }
}
