package net.minecraft.client.telemetry;

import java.time.Duration;

/** Stand-in for Minecraft's WorldSessionTelemetryManager: what is known of one world session. */
public record WorldSessionTelemetryManager(boolean newWorld, Duration worldLoadDuration, String minigameName) {
}
