/*
 * Keeps the client's view of the opponent's match clock and stats. The values come from
 * OPPONENT_UPDATE messages, and onPause, onResume and reset are called by other code. The clock is
 * stored as a server time plus the local wall-clock moment it was taken, and getDisplayTimeMs
 * extrapolates from that pair unless frozen. All state is static and volatile, so writes from the
 * message handler are visible to getters called on other threads.
 */
package com.valranix.ranked.client.hud;

import com.google.gson.JsonObject;
import com.valranix.ranked.network.NetworkManager;
import com.mojang.logging.LogUtils;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.slf4j.Logger;

public final class OpponentTracker {

    private static final Logger LOGGER = LogUtils.getLogger();

    // État signalé par le serveur (reference point pour l'extrapolation)
    private static volatile long matchTimeMs = 0;
    /**
     * A value of 0 means no reference has been received yet; getDisplayTimeMs then returns
     * matchTimeMs without extrapolating.
     */
    private static volatile long lastUpdateLocalMs = 0;

    // Stats
    private static volatile String dimension = "";
    private static volatile int deaths = 0;
    private static volatile int luckyBlocksOpened = 0;

    // Frozen flag (pendant la pause)
    private static volatile boolean frozen = false;

    private OpponentTracker() {}

    @Mod.EventBusSubscriber(modid = "lwranked", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static class ModEventSubscriber {
        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            // enqueueWork runs init on the main thread rather than during parallel setup.
            event.enqueueWork(OpponentTracker::init);
        }
    }

    public static void init() {
        NetworkManager.on("OPPONENT_UPDATE", OpponentTracker::handleOpponentUpdate);
        LOGGER.info("OpponentTracker initialized");
    }

    public static void onPause() {
        frozen = true;
        LOGGER.debug("OpponentTracker: paused");
    }

    /**
     * The reference time and local stamp are replaced before frozen is cleared, so extrapolation
     * restarts from newMatchTimeMs and does not count the paused interval.
     */
    public static void onResume(long newMatchTimeMs) {
        matchTimeMs = newMatchTimeMs;
        lastUpdateLocalMs = System.currentTimeMillis();
        frozen = false;
        LOGGER.debug("OpponentTracker: resumed at {}ms", newMatchTimeMs);
    }

    /**
     * Calcule l'heure à afficher (interpolée si pas en pause).
     */
    public static long getDisplayTimeMs() {
        // Example: a server time of 65000 received 1500 ms ago gives 66500. While frozen, 65000 is
        // returned however long the pause lasts.
        if (frozen || lastUpdateLocalMs == 0) {
            return matchTimeMs;
        }
        long elapsed = System.currentTimeMillis() - lastUpdateLocalMs;
        return matchTimeMs + elapsed;
    }

    // Getters
    public static String getDimension() { return dimension; }
    public static int getDeaths() { return deaths; }
    public static int getLuckyBlocksOpened() { return luckyBlocksOpened; }
    public static boolean isFrozen() { return frozen; }

    /**
     * Zeroing lastUpdateLocalMs puts getDisplayTimeMs back in its no-reference mode, so it returns
     * 0 until the next update.
     */
    public static void reset() {
        matchTimeMs = 0;
        lastUpdateLocalMs = 0;
        dimension = "";
        deaths = 0;
        luckyBlocksOpened = 0;
        frozen = false;
        LOGGER.debug("OpponentTracker: reset");
    }

    // ===== NETWORK HANDLER =====

    private static void handleOpponentUpdate(JsonObject payload) {
        // Each field is optional and applied independently. If a value fails to convert, the
        // exception is logged, and fields assigned before the failing one keep their new values.
        try {
            // The local reference moves only with a new matchTimeMs. An update never clears frozen.
            if (payload.has("matchTimeMs")) {
                matchTimeMs = payload.get("matchTimeMs").getAsLong();
                lastUpdateLocalMs = System.currentTimeMillis();
            }

            if (payload.has("dimension")) {
                dimension = payload.get("dimension").getAsString();
            }
            if (payload.has("deaths")) {
                deaths = payload.get("deaths").getAsInt();
            }
            if (payload.has("luckyBlocksOpened")) {
                luckyBlocksOpened = payload.get("luckyBlocksOpened").getAsInt();
            }

            LOGGER.debug("OpponentUpdate: time={}ms, dim={}, deaths={}, lb={}",
                matchTimeMs, dimension, deaths, luckyBlocksOpened);
        } catch (Exception e) {
            LOGGER.error("Error parsing OPPONENT_UPDATE", e);
        }
    }
}
