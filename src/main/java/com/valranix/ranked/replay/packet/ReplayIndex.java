package com.valranix.ranked.replay.packet;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valranix.ranked.replay.format.LwrReplayFormat;
import com.mojang.logging.LogUtils;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Index random-access d'un replay de type packets.
 *
 * <p>A l'ouverture, le conteneur est decompresse une fois vers un fichier
 * brut de session, puis scanne en streaming une seule fois : on ne garde en
 * memoire que la table des trames (temps, position, longueur, type,
 * identifiant de paquet) et les index derives (points de relance, marqueurs,
 * trames d'etat du joueur). Les charges utiles restent sur disque; une
 * fenetre de lecture coulissante les sert a la demande.
 *
 * <p>Le conteneur peut etre tronque : le scan s'arrete alors a la derniere
 * trame intacte et le replay est joue jusque-la. Seul un conteneur dont
 * aucune trame n'est lisible est rejete.
 */
public final class ReplayIndex implements Closeable {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * 6L << 30 is 6,442,450,944 bytes. Going past it ends decompression, but the bytes already
     * written are kept.
     */
    private static final long MAX_RAW_BYTES = 6L << 30; // 6 Go de replay brut
    private static final int COPY_BUFFER = 64 * 1024;
    /** Taille maximale de la fenetre de lecture coulissante. */
    private static final int READ_WINDOW = 1_048_576;
    private static final int MIN_READ_WINDOW = 64 * 1024;

    /** Marqueur pose par le client d'enregistrement. */
    public record Marker(int timeMs, String kind, String label) {
    }

    private final Path rawFile;
    private final RandomAccessFile reader;
    private final byte[] window;
    /**
     * -1 means the window holds nothing, and the next payload call refills it.
     */
    private long windowStart = -1L;
    private int windowLength = 0;

    private final JsonObject header;
    // Table des trames en colonnes.
    private final int[] time;
    private final long[] offset;
    private final int[] length;
    private final byte[] kind; // type de trame
    private final int[] packetId; // 0 hors trames paquet
    private final int frameCount;

    // Points de relance pour le seek par paquets.
    private final int[] restartPoints;
    // Trames d'etat du joueur dans l'ordre chronologique.
    private final int[] selfFrames;
    private final List<Marker> markers;
    private final int durationMs;
    private final boolean truncated;

    private ReplayIndex(Path rawFile, RandomAccessFile reader, long rawBytes, JsonObject header,
                        int[] time, long[] offset, int[] length, byte[] kind, int[] packetId, int frameCount,
                        int[] restartPoints, int[] selfFrames, List<Marker> markers,
                        int durationMs, boolean truncated) {
        this.rawFile = rawFile;
        this.reader = reader;
        // The window is the raw size clamped to the range 64 KiB to 1 MiB. A 200 KiB raw file gets
        // a 200 KiB window, and a 10 MiB one gets 1 MiB. The min with READ_WINDOW makes the int
        // cast exact.
        this.window = new byte[(int) Math.max(MIN_READ_WINDOW, Math.min(READ_WINDOW, rawBytes))];
        this.header = header;
        this.time = time;
        this.offset = offset;
        this.length = length;
        this.kind = kind;
        this.packetId = packetId;
        this.frameCount = frameCount;
        this.restartPoints = restartPoints;
        this.selfFrames = selfFrames;
        this.markers = List.copyOf(markers);
        this.durationMs = durationMs;
        this.truncated = truncated;
    }

    /**
     * Ouvre le conteneur : decompresse vers le fichier brut de session,
     * scanne les trames en streaming, puis ne garde que les colonnes compactes
     * et un lecteur a acces direct sur le brut.
     */
    public static ReplayIndex open(Path container, Path rawFile) throws IOException {
        // The raw file must be fully written before the scan below opens it; decompress keeps and
        // returns a partial file instead of failing whenever any bytes were counted.
        long rawBytes = decompress(container, rawFile);
        LOGGER.info("Replay decompresse : {} Mo", rawBytes >> 20);

        JsonObject header = new JsonObject();
        // Columns start at 65,536 entries and double when full (131,072, then 262,144, and so on).
        // Only the first count entries are meaningful.
        int[] time = new int[64 * 1024];
        long[] offset = new long[64 * 1024];
        int[] length = new int[64 * 1024];
        byte[] kind = new byte[64 * 1024];
        int[] packetId = new int[64 * 1024];
        int count = 0;
        List<Integer> restarts = new ArrayList<>();
        List<Integer> selves = new ArrayList<>();
        List<Marker> markers = new ArrayList<>();
        // A long sum of deltas cannot overflow before the clamp applied when the time is stored.
        long absoluteTime = 0;
        boolean truncated = false;
        // A RESTART marker makes the next packet frame (kind 1) the restart point, not the marker
        // frame itself.
        boolean restartPending = false;

        try (CountingInputStream in = new CountingInputStream(
                new BufferedInputStream(Files.newInputStream(rawFile), COPY_BUFFER))) {
            // The header precedes the first frame. An IOException here leaves count at 0, so the
            // raw file is deleted and the error is rethrown.
            String headerJson = LwrReplayFormat.readHeader(in);
            try {
                header = JsonParser.parseString(headerJson).getAsJsonObject();
            } catch (RuntimeException e) {
                // Un en-tete qui n'est pas un objet JSON rend le conteneur illisible.
                throw new IOException("en-tete de replay illisible", e);
            }

            while (true) {
                int frameKind;
                try {
                    // End of stream on the kind varint is the only clean end of the replay. End of
                    // stream anywhere later in a frame reaches the outer catch and marks the
                    // replay truncated.
                    frameKind = LwrReplayFormat.readVarInt(in);
                } catch (EOFException end) {
                    break;
                }
                int delta = LwrReplayFormat.readVarInt(in);
                absoluteTime += delta;
                // 1 = trame paquet, 2 = etat du joueur, 3 = marqueur
                int id = (frameKind == LwrReplayFormat.FRAME_PACKET) ? LwrReplayFormat.readVarInt(in) : 0;
                int payloadLength = LwrReplayFormat.readVarInt(in);
                // 33554432 is 32 MiB. A bad length ends the scan like a truncation, before it can
                // drive a huge skip or an allocation in readMarker.
                if (payloadLength < 0 || payloadLength > 33554432) {
                    throw new IOException("longueur de charge utile invalide : " + payloadLength);
                }
                // The position after the length varint is where the payload starts, and payload()
                // seeks there later.
                long position = in.position();
                // Payloads are skipped, never loaded; only their offsets are kept. A frame cut off
                // inside its payload ends the scan here, before any of it is indexed.
                if (frameKind != LwrReplayFormat.FRAME_MARKER) skipFully(in, payloadLength);
                if (count == time.length) {
                    int grown = count * 2;
                    time = Arrays.copyOf(time, grown);
                    offset = Arrays.copyOf(offset, grown);
                    length = Arrays.copyOf(length, grown);
                    kind = Arrays.copyOf(kind, grown);
                    packetId = Arrays.copyOf(packetId, grown);
                }
                // The time is clamped at Integer.MAX_VALUE (about 24.8 days in ms), so a very long
                // replay stays at the maximum instead of wrapping negative. With non-negative
                // deltas, time stays ascending, and the binary searches rely on that.
                time[count] = (int) Math.min(absoluteTime, Integer.MAX_VALUE);
                offset[count] = position;
                length[count] = payloadLength;
                kind[count] = (byte) frameKind;
                packetId[count] = id;

                if (frameKind == LwrReplayFormat.FRAME_SELF) {
                    selves.add(count);
                } else if (frameKind == LwrReplayFormat.FRAME_PACKET) {
                    if (restartPending) {
                        restartPending = false;
                        restarts.add(count);
                    }
                } else if (frameKind == LwrReplayFormat.FRAME_MARKER) {
                    // readMarker consumes the payload itself, so the skip above leaves marker
                    // frames alone; a cut payload throws before the marker is indexed.
                    Marker marker = readMarker(in, payloadLength, time[count]);
                    if (marker != null) {
                        markers.add(marker);
                        // A TRUNCATED marker flags truncation even when the stream itself ends
                        // cleanly.
                        if ("TRUNCATED".equals(marker.kind())) {
                            truncated = true;
                        } else if ("RESTART".equals(marker.kind())) {
                            restartPending = true;
                        }
                    }
                    count++;
                    continue;
                }
                count++;
            }
        } catch (IOException e) {
            // Conteneur tronque : on joue jusqu'a la derniere trame intacte
            // plutot que de rejeter tout le replay.
            truncated = true;
            LOGGER.warn("Conteneur de replay interrompu apres {} trames : {}", count, e.toString());
            // Only a scan with no indexed frame is fatal. Any indexed frame keeps the replay
            // playable.
            if (count == 0) {
                // Rien d'exploitable : on rend la place tout de suite.
                Files.deleteIfExists(rawFile);
                throw e;
            }
        }

        // Acces direct sur le brut pour servir les charges utiles en random-access.
        RandomAccessFile reader = new RandomAccessFile(rawFile.toFile(), "r");
        return new ReplayIndex(rawFile, reader, rawBytes, header, time, offset, length, kind, packetId, count,
                toIntArray(restarts), toIntArray(selves), markers,
                count == 0 ? 0 : time[count - 1], truncated);
    }

    /**
     * Decompresse le conteneur dans {@code target}. Sur erreur, on garde ce
     * qui a deja ete decompresse; l'erreur n'est propagee que si rien n'a pu
     * etre ecrit.
     */
    private static long decompress(Path container, Path target) throws IOException {
        Files.createDirectories(target.getParent());
        long written = 0;
        try (InputStream in = new GZIPInputStream(
                new BufferedInputStream(Files.newInputStream(container), COPY_BUFFER), COPY_BUFFER);
             OutputStream out = Files.newOutputStream(target)) {
            byte[] buffer = new byte[COPY_BUFFER];
            int read;
            while ((read = in.read(buffer)) > 0) {
                written += read;
                // The cap is checked before this chunk is written.
                if (written > MAX_RAW_BYTES) {
                    throw new IOException("replay decompresse au-dela du plafond de securite");
                }
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            LOGGER.warn("Decompression interrompue apres {} octets : {}", written, e.toString());
            if (written == 0) {
                throw e;
            }
        }
        return written;
    }

    @Nullable
    private static Marker readMarker(InputStream in, int payloadLength, int timeMs) throws IOException {
        // A payload cut off by the end of the stream is a truncation, thrown to the scan.
        byte[] payload = LwrReplayFormat.readFully(in, payloadLength);
        try {
            JsonObject data = JsonParser.parseString(new String(payload, StandardCharsets.UTF_8)).getAsJsonObject();
            // A missing "m" gives "?", and a missing "l" falls back to the kind. Any failure of
            // the JSON returns null: the frame stays indexed but adds no marker.
            String kind = data.has("m") ? data.get("m").getAsString() : "?";
            String label = data.has("l") ? data.get("l").getAsString() : kind;
            return new Marker(timeMs, kind, label);
        } catch (Exception e) {
            return null;
        }
    }

    /** Saute des octets sans les allouer. */
    private static void skipFully(InputStream in, int count) throws IOException {
        long remaining = count;
        while (remaining > 0) {
            long skipped = in.skip(remaining);
            // skip may return 0 before the end of the stream. Reading a single byte tells a real
            // end apart from a lazy skip.
            if (skipped <= 0) {
                if (in.read() < 0) {
                    throw new EOFException("charge utile tronquee");
                }
                remaining--;
            } else {
                remaining -= skipped;
            }
        }
    }

    private static int[] toIntArray(List<Integer> values) {
        int[] array = new int[values.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = values.get(i);
        }
        return array;
    }

    /**
     * Charge utile d'une trame. Sert depuis la fenetre de lecture coulissante;
     * les charges utiles plus grosses que la fenetre passent par un seek direct.
     */
    public byte[] payload(int index) throws IOException {
        int size = length[index];
        byte[] payload = new byte[size];
        // An empty payload never touches the file.
        if (size == 0) {
            return payload;
        }
        long start = offset[index];
        // A payload larger than the window is read directly and leaves the window as it is.
        if (size > window.length) {
            reader.seek(start);
            reader.readFully(payload);
            return payload;
        }
        // Refill when the window is empty or the request is not fully inside it. For example, a
        // window at 1000 holding 65,536 bytes serves start 2000 with size 500, but not start
        // 66,000 with size 1,000, because 67,000 exceeds 66,536.
        if (windowStart < 0 || start < windowStart || start + size > windowStart + windowLength) {
            fillWindow(start, size);
        }
        // The cast is exact because start - windowStart is less than windowLength, which never
        // exceeds the window size.
        System.arraycopy(window, (int) (start - windowStart), payload, 0, size);
        return payload;
    }

    private void fillWindow(long start, int needed) throws IOException {
        reader.seek(start);
        windowStart = start;
        windowLength = 0;
        // The window is filled as far as possible from start, so later frames stored after this
        // one are usually served without a seek.
        while (windowLength < window.length) {
            int read = reader.read(window, windowLength, window.length - windowLength);
            if (read < 0) {
                break;
            }
            windowLength += read;
        }
        // The window is invalidated before throwing, so a later call cannot be served from a short
        // read.
        if (windowLength < needed) {
            windowStart = -1;
            throw new EOFException("charge utile tronquee a l'offset " + start);
        }
    }

    public int frameCount() {
        return frameCount;
    }

    public int timeAt(int index) {
        return time[index];
    }

    public int kindAt(int index) {
        return kind[index];
    }

    public int packetIdAt(int index) {
        return packetId[index];
    }

    public int durationMs() {
        return durationMs;
    }

    public boolean isTruncated() {
        return truncated;
    }

    public JsonObject header() {
        return header;
    }

    public List<Marker> markers() {
        return markers;
    }

    /** Premiere trame dont le temps est au moins {@code timeMs} (dichotomie). */
    public int firstFrameAtOrAfter(double timeMs) {
        int lo = 0;
        int hi = frameCount - 1;
        // frameCount is returned when no frame is at or after timeMs.
        int found = frameCount;
        while (lo <= hi) {
            // The unsigned shift keeps the midpoint from overflowing.
            int mid = (lo + hi) >>> 1;
            if (time[mid] >= timeMs) {
                found = mid;
                hi = mid - 1;
            } else {
                lo = mid + 1;
            }
        }
        return found;
    }

    /** Plus proche point de relance a ou avant {@code timeMs} (0 = debut). */
    public int restartPointBefore(double timeMs) {
        int best = 0;
        // Restart points are stored in scan order, so the loop stops at the first later one. The
        // result is a frame index, not a slot.
        for (int index : restartPoints) {
            if (time[index] <= timeMs) {
                best = index;
            } else {
                break;
            }
        }
        return best;
    }

    /** Trame d'etat du joueur la plus recente a ou avant {@code timeMs}, en
     *  slot dans {@link #selfFrameIndexAt}; -1 si aucune. */
    public int selfSlotAtOrBefore(double timeMs) {
        int lo = 0;
        int hi = selfFrames.length - 1;
        int found = -1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            if (time[selfFrames[mid]] <= timeMs) {
                found = mid;
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        return found;
    }

    public int selfFrameIndexAt(int slot) {
        return selfFrames[slot];
    }

    public int selfFrameCount() {
        return selfFrames.length;
    }

    /** Prochain marqueur plus d'une milliseconde apres {@code timeMs}, ou -1. */
    public long nextMarkerAfter(double timeMs) {
        for (Marker marker : markers) {
            // The marker must be strictly more than 1 ms after timeMs. At 5000, a marker at 5001
            // is passed over and one at 5002 is returned. Markers are in scan order.
            if (marker.timeMs() > timeMs + 1) {
                return marker.timeMs();
            }
        }
        return -1;
    }

    /** Dernier marqueur plus d'une milliseconde avant {@code timeMs}, ou -1. */
    public long previousMarkerBefore(double timeMs) {
        long best = -1;
        for (Marker marker : markers) {
            // The break assumes marker times ascend, as they do in scan order.
            if (marker.timeMs() < timeMs - 1) {
                best = marker.timeMs();
            } else {
                break;
            }
        }
        return best;
    }

    @Override
    public void close() {
        try {
            // The reader is closed before the file is deleted, so the file is no longer held open.
            // Errors are only logged, so close never throws.
            reader.close();
        } catch (IOException e) {
            LOGGER.debug("Fermeture du fichier de replay : {}", e.getMessage());
        }
        // Le brut decompresse ne sert qu'a la session : on rend la place.
        try {
            Files.deleteIfExists(rawFile);
        } catch (IOException e) {
            LOGGER.debug("Fichier de replay decompresse non supprime : {}", e.getMessage());
        }
    }

    /** Flux qui compte sa position, pour noter l'offset de chaque charge utile. */
    private static final class CountingInputStream extends InputStream {
        private final InputStream delegate;
        private long position = 0;

        CountingInputStream(InputStream delegate) {
            this.delegate = delegate;
        }

        long position() {
            return position;
        }

        @Override
        public int read() throws IOException {
            int value = delegate.read();
            // End of stream (-1) leaves the position unchanged.
            if (value >= 0) {
                position++;
            }
            return value;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            int read = delegate.read(buffer, offset, length);
            if (read > 0) {
                position += read;
            }
            return read;
        }

        @Override
        public long skip(long count) throws IOException {
            long skipped = delegate.skip(count);
            // Only bytes actually skipped move the position.
            if (skipped > 0) {
                position += skipped;
            }
            return skipped;
        }

        @Override
        public void close() throws IOException {
            delegate.close();
        }
    }
}
