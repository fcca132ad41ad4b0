package net.minecraft.client.telemetry;

import java.time.Duration;

/** Stand-in for Minecraft's ClientTelemetryManager: hands out per-world session records (nothing is sent). */
public class ClientTelemetryManager {
    /** A session record for a world being joined. */
    public WorldSessionTelemetryManager m_285995_(boolean newWorld, Duration worldLoadDuration, String minigameName) {
        return new WorldSessionTelemetryManager(newWorld, worldLoadDuration, minigameName);
    }
}
