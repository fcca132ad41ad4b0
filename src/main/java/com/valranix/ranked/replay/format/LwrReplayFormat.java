package com.valranix.ranked.replay.format;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Format de sérialisation du replay (conteneur v5). Constantes et primitives d'encodage.
 *
 * <h3>Conteneur</h3>
 * <pre>
 *   "LWR5"        4 octets ASCII : identifiant de format
 *   containerVer  varint         : version du conteneur (actuellement 1)
 *   headerLength  varint         : taille de l'en-tête en octets (au plus 1 Mio)
 *   header        JSON UTF-8     : métadonnées
 * </pre>
 *
 * Encodage
 * <ul>
 *   <li>{@code varint} : entiers 32 bits positifs, 7 bits par octet, poids faibles d'abord.</li>
 * </ul>
 */
public final class LwrReplayFormat {

    /**
     * Holder of constants and static helpers only.
     */
    private LwrReplayFormat() {
    }

    /** Version de format déclarée dans l'en-tête. */
    public static final int FORMAT_VERSION = 5;

    /** Signature des fichiers conteneur v5 : "LWR5". */
    public static final byte[] MAGIC = {'L', 'W', 'R', '5'};
    /** Version du conteneur (pas du format de trames). */
    public static final int CONTAINER_VERSION = 1;

    /** Nom du flux principal. */
    public static final String STREAM_MAIN = "main";
    /** Nom du flux du compétiteur enregistré ("self"). */
    public static final String STREAM_SELF = "self";

    /** Type de trame : paquet capturé du flux principal. */
    public static final int FRAME_PACKET = 1;
    /** Type de trame : capture du compétiteur enregistré (flux {@link #STREAM_SELF}). */
    public static final int FRAME_SELF = 2;
    /** Type de trame : marqueur de phase de jeu (flux {@link #STREAM_SELF}). */
    public static final int FRAME_MARKER = 3;

    // ── CONTENEUR ──────────────────────────────────────────────────────────────

    /** Écrit un varint. Bornes : 0‥2^31−1. */
    public static void writeVarInt(OutputStream out, int value) throws IOException {
        // The varint form here is unsigned. Example: 300 is written as 0xAC 0x02.
        if (value < 0) {
            throw new IllegalArgumentException("varint negatif : " + value);
        }
        int v = value;
        while ((v & ~0x7F) != 0) {
            out.write((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        out.write(v);
    }

    /**
     * Reads groups of 7 bits, low group first, until a byte without the 0x80 bit. End of stream in
     * the middle throws EOFException.
     */
    public static int readVarInt(InputStream in) throws IOException {
        int result = 0;
        int shift = 0;
        while (true) {
            int b = in.read();
            if (b < 0) {
                throw new EOFException("varint tronque");
            }
            result |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return result;
            }
            shift += 7;
            if (shift > 35) {
                throw new IOException("varint trop long");
            }
        }
    }

    /**
     * Byte count writeVarInt produces for a non-negative value: 127 gives 1, 128 gives 2, 2^31−1
     * gives 5.
     */
    public static int varIntSize(int value) {
        int size = 1;
        int v = value;
        while ((v & ~0x7F) != 0) {
            size++;
            v >>>= 7;
        }
        return size;
    }

    public static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] out = new byte[length];
        int read = 0;
        // InputStream.read may return fewer bytes than asked, so loop until length is reached.
        // Length 0 gives an empty array.
        while (read < length) {
            int n = in.read(out, read, length - read);
            if (n < 0) {
                throw new EOFException("charge utile tronquee (" + read + "/" + length + ")");
            }
            read += n;
        }
        return out;
    }

    /** Écrit la signature + l'en-tête JSON du conteneur. */
    public static void writeHeader(OutputStream out, String headerJson) throws IOException {
        out.write(MAGIC);
        writeVarInt(out, CONTAINER_VERSION);
        byte[] json = headerJson.getBytes(StandardCharsets.UTF_8);
        // The length is the UTF-8 byte count, not the char count: "é" takes 2 bytes.
        writeVarInt(out, json.length);
        out.write(json);
    }

    /** Lit l'en-tête du conteneur et retourne son JSON. */
    public static String readHeader(InputStream in) throws IOException {
        byte[] magic = readFully(in, MAGIC.length);
        for (int i = 0; i < MAGIC.length; i++) {
            if (magic[i] != MAGIC[i]) {
                throw new IOException("signature de conteneur inattendue : ce n'est pas un replay v5");
            }
        }
        int containerVersion = readVarInt(in);
        if (containerVersion != CONTAINER_VERSION) {
            throw new IOException("version de conteneur non geree : " + containerVersion);
        }
        int headerLength = readVarInt(in);
        // 1 << 20 = 1,048,576 bytes. The check runs before allocating, so a bad length never sizes
        // the array.
        if (headerLength < 0 || headerLength > 1 << 20) {
            throw new IOException("en-tete de taille invalide : " + headerLength);
        }
        return new String(readFully(in, headerLength), StandardCharsets.UTF_8);
    }

    /** Tampon d'écriture exposant son tableau interne pour éviter la copie de {@code toByteArray()}. */
    public static final class Buffer extends ByteArrayOutputStream {
        public Buffer(int initialSize) {
            super(initialSize);
        }

        /** Le tableau sous-jacent : valide entre 0 et {@link #size()}, sans copie. */
        public byte[] array() {
            // This is the live array. A later write that grows the buffer replaces it, so an array
            // taken earlier goes stale.
            return buf;
        }
    }
}
