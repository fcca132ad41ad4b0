package com.valranix.ranked.client.hud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valranix.ranked.network.NetworkManager;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Client-side state for spectator mode.
 * Stores interpolated positions and match info for spectated matches.
 */
public final class SpectatorState {

	private static final Logger LOGGER = LogUtils.getLogger();

	// ===== State =====

	private static volatile boolean spectating = false;
	@Nullable
	private static volatile String matchId = null;
	private static volatile long matchTimeMs = 0;
	private static volatile long lastUpdateLocalMs = 0; // local timestamp when last update was received
	private static volatile List<SpectatedPlayer> players = Collections.emptyList();

	private SpectatorState() {}

	// ===== Public Accessors =====

	public static boolean isSpectating() {
		return spectating;
	}

	@Nullable
	public static String getMatchId() {
		return matchId;
	}

	/**
	 * Returns the estimated current match time, including client-side interpolation
	 * between server updates. If no update was received yet, returns the last known time.
	 */
	public static long getDisplayTimeMs() {
		// lastUpdateLocalMs is 0 only before the first update after a start or stop, so the
		// display time does not advance until the server has sent a time.
		if (lastUpdateLocalMs == 0) return matchTimeMs;
		// Example: 60000 ms received and 250 ms passed locally gives 60250. The value keeps
		// growing until the next update replaces the base.
		long elapsed = System.currentTimeMillis() - lastUpdateLocalMs;
		return matchTimeMs + elapsed;
	}

	public static long getRawMatchTimeMs() {
		return matchTimeMs;
	}

	public static List<SpectatedPlayer> getPlayers() {
		return players;
	}

	// ===== Network Handler =====

	private static final Consumer<JsonObject> SPECTATOR_UPDATE_HANDLER = payload -> handleSpectatorUpdate(payload);

	/**
	 * Start spectating a match. Stops any match currently being spectated first.
	 */
	public static void startSpectating(String matchIdToSpectate) {
		// Restarting sends SPECTATE_LEAVE for the old match before SPECTATE_JOIN for the new one.
		if (spectating) {
			LOGGER.warn("Already spectating match {}, stopping first", matchId);
			stopSpectating();
		}

		// State is reset before the handler is registered, so the first update never meets players
		// or interpolation data from an earlier match.
		matchId = matchIdToSpectate;
		spectating = true;
		matchTimeMs = 0;
		lastUpdateLocalMs = 0;
		players = Collections.emptyList();

		// Register update handler
		NetworkManager.on("SPECTATOR_UPDATE", SPECTATOR_UPDATE_HANDLER);

		// Tell the server we want to spectate
		JsonObject payload = new JsonObject();
		payload.addProperty("matchId", matchIdToSpectate);
		NetworkManager.send("SPECTATE_JOIN", payload);

		LOGGER.info("Started spectating match {}", matchIdToSpectate);
	}

	/**
	 * Stop spectating: unregisters the handler, tells the server and resets local state.
	 */
	public static void stopSpectating() {
		if (!spectating) return;

		String oldMatchId = matchId;

		NetworkManager.off("SPECTATOR_UPDATE", SPECTATOR_UPDATE_HANDLER);

		if (oldMatchId != null) {
			JsonObject payload = new JsonObject();
			payload.addProperty("matchId", oldMatchId);
			NetworkManager.send("SPECTATE_LEAVE", payload);
		}

		spectating = false;
		matchId = null;
		matchTimeMs = 0;
		lastUpdateLocalMs = 0;
		players = Collections.emptyList();

		LOGGER.info("Stopped spectating match {}", oldMatchId);
	}

	private static void handleSpectatorUpdate(JsonObject payload) {
		// Updates that arrive after stopSpectating are dropped here.
		if (!spectating) return;

		try {
			// Parse match time
			if (payload.has("matchTimeMs")) {
				matchTimeMs = payload.get("matchTimeMs").getAsLong();
			}
			lastUpdateLocalMs = System.currentTimeMillis();

			// Parse player positions
			if (payload.has("players") && payload.get("players").isJsonArray()) {
				JsonArray playersArray = payload.getAsJsonArray("players");
				// The old list is captured before replacement so each new entry can take its
				// previous position from the last update.
				List<SpectatedPlayer> oldPlayers = players;
				List<SpectatedPlayer> newPlayers = new ArrayList<>();

				for (JsonElement elem : playersArray) {
					if (elem.isJsonObject()) {
						SpectatedPlayer player = parsePlayer(elem.getAsJsonObject(), oldPlayers);
						if (player != null) {
							newPlayers.add(player);
						}
					}
				}

				// The list is published in one volatile write, so readers see either the whole old
				// list or the whole new one, never a partial one.
				players = Collections.unmodifiableList(newPlayers);
			}

			LOGGER.debug("SpectatorUpdate: time={}ms, {} players", matchTimeMs, players.size());
		} catch (Exception e) {
			// A bad top-level field stops the parse partway. matchTimeMs may already be updated
			// while players keeps the old list.
			LOGGER.error("Error parsing SPECTATOR_UPDATE", e);
		}
	}

	@Nullable
	private static SpectatedPlayer parsePlayer(JsonObject obj, List<SpectatedPlayer> oldPlayers) {
		try {
			String uuid = obj.has("uuid") ? obj.get("uuid").getAsString() : null;
			// Entries without a uuid are dropped, as are array elements that are not objects.
			if (uuid == null) return null;

			SpectatedPlayer player = new SpectatedPlayer();
			player.uuid = uuid;
			player.name = obj.has("name") ? obj.get("name").getAsString() : "???";

			// Position
			if (obj.has("position") && obj.get("position").isJsonObject()) {
				JsonObject pos = obj.getAsJsonObject("position");
				player.x = pos.has("x") ? pos.get("x").getAsDouble() : 0;
				player.y = pos.has("y") ? pos.get("y").getAsDouble() : 0;
				player.z = pos.has("z") ? pos.get("z").getAsDouble() : 0;
			}
			player.yaw = obj.has("yaw") ? obj.get("yaw").getAsFloat() : 0;
			player.pitch = obj.has("pitch") ? obj.get("pitch").getAsFloat() : 0;
			player.dimension = obj.has("dimension") ? obj.get("dimension").getAsString() : "minecraft:overworld";

			// Game state
			player.health = obj.has("health") ? obj.get("health").getAsFloat() : 20.0f;
			player.deaths = obj.has("deaths") ? obj.get("deaths").getAsInt() : 0;
			player.luckyBlocksOpened = obj.has("luckyBlocksOpened") ? obj.get("luckyBlocksOpened").getAsInt() : 0;

			// Set timestamps for interpolation
			player.lastUpdateMs = System.currentTimeMillis();

			// Preserve old position for interpolation
			for (SpectatedPlayer old : oldPlayers) {
				if (uuid.equals(old.uuid)) {
					player.prevX = old.x;
					player.prevY = old.y;
					player.prevZ = old.z;
					player.prevUpdateMs = old.lastUpdateMs;
					break;
				}
			}

			// If no previous data, use current position
			if (player.prevUpdateMs == 0) {
				player.prevX = player.x;
				player.prevY = player.y;
				player.prevZ = player.z;
				player.prevUpdateMs = player.lastUpdateMs;
			}

			return player;
		} catch (Exception e) {
			LOGGER.error("Error parsing player from SPECTATOR_UPDATE", e);
			return null;
		}
	}

	// ===== Inner Class =====

	/**
	 * State data for a single spectated player.
	 * Contains both current and previous positions for client-side interpolation
	 * between server updates.
	 */
	public static class SpectatedPlayer {
		public String uuid = "";
		public String name = "";
		public double x = 0, y = 0, z = 0;
		public double prevX = 0, prevY = 0, prevZ = 0;   // previous position for interpolation
		public float yaw = 0, pitch = 0;
		public String dimension = "minecraft:overworld";
		public float health = 20.0f;
		public int deaths = 0;
		public int luckyBlocksOpened = 0;
		public long lastUpdateMs = 0;   // local timestamp when this update was received
		public long prevUpdateMs = 0;    // local timestamp of the previous update

		/**
		 * Returns the interpolated X position between previous and current values.
		 *
		 * @param currentTimeMs current local time in ms
		 * @param interpolationDurationMs time over which to interpolate, in ms
		 * @return interpolated X
		 */
		public double getInterpolatedX(long currentTimeMs, long interpolationDurationMs) {
			return interpolate(prevX, x, prevUpdateMs, lastUpdateMs, currentTimeMs, interpolationDurationMs);
		}

		public double getInterpolatedY(long currentTimeMs, long interpolationDurationMs) {
			return interpolate(prevY, y, prevUpdateMs, lastUpdateMs, currentTimeMs, interpolationDurationMs);
		}

		public double getInterpolatedZ(long currentTimeMs, long interpolationDurationMs) {
			return interpolate(prevZ, z, prevUpdateMs, lastUpdateMs, currentTimeMs, interpolationDurationMs);
		}

		private static double interpolate(double from, double to,
				long fromTime, long toTime,
				long currentTime, long duration) {
			// Equal timestamps, which is the case for newly seen players, or a non-positive
			// duration give the current value.
			if (toTime <= fromTime || duration <= 0) return to;
			// Progress counts from the latest update, not the previous one. Example: from 10, to
			// 20, duration 100 ms, 25 ms after the update gives 12.5.
			long elapsed = currentTime - toTime;
			if (elapsed >= duration) return to;
			float t = Math.min(1.0f, (float) elapsed / duration);
			return from + (to - from) * t;
		}

		/**
		 * Returns the player UUID as a Java UUID object, or null if invalid.
		 */
		@Nullable
		public UUID getUUID() {
			try {
				// Strings that do not parse as a UUID, including the default empty string, yield
				// null instead of throwing.
				return UUID.fromString(uuid);
			} catch (IllegalArgumentException e) {
				return null;
			}
		}

		@Override
		public String toString() {
			return "SpectatedPlayer{" + name + " @ " +
				String.format("%.1f, %.1f, %.1f", x, y, z) + "}";
		}
	}
}
