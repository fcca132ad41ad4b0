/*
 * Builds one SHA-256 fingerprint of the jar files in the Forge mods folder and reports it to the
 * backend. computeSync lists the *.jar files, drops any whose lowercased name starts with
 * "lwranked", sorts the rest by lowercased name, then feeds each name's UTF-8 bytes and then that
 * file's own SHA-256 into one running digest. compute starts this work at most once under the
 * class lock and shares the outcome through two volatile static fields. sendVerification waits on
 * that future, then sends the hex hash, the mod count and the fixed modpack version as a
 * MOD_VERIFICATION message.
 */
package com.valranix.ranked.anticheat;

import com.google.gson.JsonObject;
import com.valranix.ranked.network.NetworkManager;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * Computes a verification hash of the player's installed mods.
 * The hash is based on SHA-256 of sorted mod filenames + their file hashes.
 * Excludes the lwranked jar itself from the calculation.
 * Computed asynchronously once, cached afterwards with a completion guard.
 */
public final class ModVerifier {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Sent with every payload but never fed into the hash.
     */
    private static final String MODPACK_VERSION = "1.3.1";
    private static final int BUFFER_SIZE = 8192;

    /**
     * Set by computeSync on both success and failure, so once it is set, compute answers with an
     * already completed future.
     */
    private static volatile VerificationResult cachedResult = null;
    /**
     * Assigned only inside the synchronized block and never cleared; volatile so callers on the
     * lock-free path see the published future.
     */
    private static volatile CompletableFuture<VerificationResult> computationFuture = null;

    private ModVerifier() {}

    /**
     * modsHash is 64 lowercase hex characters (32 digest bytes, two each); modCount counts only
     * the jars that were hashed.
     */
    public record VerificationResult(String modsHash, int modCount) {}

    /**
     * Gets the verification data, computing asynchronously if needed.
     * Returns a CompletableFuture that completes with the result.
     * Guaranteed to only compute once (even with concurrent callers).
     */
    public static CompletableFuture<VerificationResult> compute() {
        if (cachedResult != null) {
            return CompletableFuture.completedFuture(cachedResult);
        }

        // Double-check locking pattern for computation future
        CompletableFuture<VerificationResult> existing = computationFuture;
        // Concurrent callers that arrive while hashing is running share the same in-flight future
        // instead of starting new work.
        if (existing != null) {
            return existing;
        }

        // Both fields are checked again under the lock, because two threads can pass the unlocked
        // checks at the same moment; only the first one launches supplyAsync.
        synchronized (ModVerifier.class) {
            if (cachedResult != null) {
                return CompletableFuture.completedFuture(cachedResult);
            }
            if (computationFuture != null) {
                return computationFuture;
            }

            // With no executor given, supplyAsync runs on the common ForkJoinPool, so reading the
            // jars stays off the caller's thread.
            computationFuture = CompletableFuture.supplyAsync(ModVerifier::computeSync);
            return computationFuture;
        }
    }

    private static VerificationResult computeSync() {
        try {
            Path modsDir = FMLPaths.MODSDIR.get();
            LOGGER.info("Computing mods hash from: {}", modsDir);

            List<Path> jarFiles = new ArrayList<>();
            // The glob only matches entries directly inside the mods folder; try-with-resources
            // closes the directory stream even if iteration throws.
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(modsDir, "*.jar")) {
                for (Path jarPath : stream) {
                    String filename = jarPath.getFileName().toString();
                    // Exclude the LWRanked mod itself from verification
                    if (!filename.toLowerCase(Locale.ROOT).startsWith("lwranked")) {
                        // The prefix test is case-insensitive, so a name such as LWRanked-2.jar is
                        // also left out.
                        jarFiles.add(jarPath);
                    }
                }
            }

            // Sort by filename for deterministic hashing
            jarFiles.sort(Comparator.comparing(p -> p.getFileName().toString().toLowerCase(Locale.ROOT)));

            LOGGER.info("Found {} mods to hash (excluding lwranked)", jarFiles.size());

            // The order of update calls changes the result, which is why the list was sorted
            // first: the same folder gives the same hash whatever order the directory is listed
            // in.
            MessageDigest globalDigest = MessageDigest.getInstance("SHA-256");

            for (Path jarPath : jarFiles) {
                String filename = jarPath.getFileName().toString();

                // Hash the filename + file content hash
                globalDigest.update(filename.getBytes(StandardCharsets.UTF_8));

                // Adds the raw 32-byte content digest, not its hex form.
                globalDigest.update(computeFileHash(jarPath));
            }

            String modsHash = bytesToHex(globalDigest.digest());

            VerificationResult result = new VerificationResult(modsHash, jarFiles.size());
            cachedResult = result;

            LOGGER.info("Mods hash computed: {} ({} mods)", modsHash, jarFiles.size());
            return result;

        } catch (Exception e) {
            LOGGER.error("Failed to compute mods hash", e);
            // Any Exception, such as an unreadable folder or jar, yields 64 '0' characters and a
            // count of 0; this is cached like a success, so it is not retried.
            VerificationResult errorResult = new VerificationResult("0".repeat(64), 0);
            cachedResult = errorResult;
            return errorResult;
        }
    }

    /**
     * Streams the file in 8192-byte chunks so a large jar is never held in memory at once; only
     * bytesRead bytes are hashed, because the last read usually fills just part of the buffer.
     */
    private static byte[] computeFileHash(Path filePath) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[BUFFER_SIZE];

        try (InputStream is = Files.newInputStream(filePath)) {
            int bytesRead;
            while ((bytesRead = is.read(buffer)) != -1) {
                digest.update(buffer, 0, bytesRead);
            }
        }

        return digest.digest();
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Formatter prints a negative byte as two unsigned hex digits, for example (byte) -1
            // becomes "ff".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Computes and sends the verification hash to the backend.
     */
    public static void sendVerification() {
        // computeSync turns any Exception into a result, so this callback also runs and sends
        // after a failed computation, carrying the zero hash.
        compute().thenAccept(result -> {
            JsonObject payload = new JsonObject();
            payload.addProperty("modpackVersion", MODPACK_VERSION);
            payload.addProperty("modsHash", result.modsHash());
            payload.addProperty("modCount", result.modCount());
            NetworkManager.send("MOD_VERIFICATION", payload);
            LOGGER.info("Sent MOD_VERIFICATION: version={}, hash={}, count={}",
                    MODPACK_VERSION, result.modsHash(), result.modCount());
        });
    }
}
