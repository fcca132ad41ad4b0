/*
 * Reads a MODERATION_ALERT payload, stores the reported player's name and the time it arrived in
 * static volatile fields, and queues a translated chat line through ChatBridge onto the client
 * thread. readString and readInt return null for missing or wrongly typed fields. The handler
 * treats any such null as a malformed payload and drops it before any stored state changes. clear
 * puts both fields back to their no-alert values.
 */
package com.valranix.ranked.network;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.slf4j.Logger;

/**
 * Affiche dans le chat HUD l'alerte de moderation MODERATION_ALERT envoyee par
 * le backend Ranked, et memorise la derniere alerte recue.
 */
public final class ModerationAlertManager {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Epoch ms du dernier avertissement recu, 0 = aucun. */
    private static volatile long lastAlertAt = 0L;
    /**
     * Null until the first well-formed alert, and again after clear; it is written just before
     * lastAlertAt, in two separate writes.
     */
    @Nullable
    private static volatile String lastPlayerName = null;

    private ModerationAlertManager() {
    }

    public static long getLastAlertAt() {
        return lastAlertAt;
    }

    @Nullable
    public static String getLastPlayerName() {
        return lastPlayerName;
    }

    /** Supprime le dernier avertissement memorise. */
    public static void clear() {
        lastAlertAt = 0L;
        lastPlayerName = null;
    }

    /**
     * Traite le payload MODERATION_ALERT et l'affiche dans le chat HUD.
     * L'ecriture dans le chat est re-schedulee sur le client thread.
     */
    public static void handleModerationAlert(JsonObject payload) {
        try {
            String playerName = readString(payload, "playerName");
            Integer reportCount = readInt(payload, "reportCount");
            Integer distinctReporters = readInt(payload, "distinctReporters");

            // An empty name also counts as malformed. For example,
            // {"playerName":"Steve","reportCount":3} lacks distinctReporters, so it is logged and
            // dropped with the stored values left as they were.
            if (playerName == null || playerName.isEmpty()
                    || reportCount == null || distinctReporters == null) {
                LOGGER.warn("Malformed MODERATION_ALERT payload: {}", payload);
                return;
            }

            // Memorise avant l'affichage.
            lastPlayerName = playerName;
            // Both fields are stored before the display is queued, so the getters already report
            // this alert while the chat write is still waiting to run.
            lastAlertAt = System.currentTimeMillis();

            LOGGER.info("Moderation alert: {} has {} open report(s) from {} distinct reporter(s)",
                    playerName, reportCount, distinctReporters);

            MutableComponent message = Component.m_237113_("[LWR] ")
                    .m_130944_(ChatFormatting.RED, ChatFormatting.BOLD)
                    .m_7220_(Component.m_237110_(
                            "lwranked.moderation.alert",
                            playerName,
                            String.valueOf(reportCount),
                            String.valueOf(distinctReporters)
                    ).m_130940_(ChatFormatting.RED));

            // The handler may run off the client thread, so execute queues the chat write onto it;
            // the lambda captures the message built above.
            Minecraft.m_91087_().execute(() -> ChatBridge.displayChatMessage(message));
        } catch (Exception e) {
            // A failure is logged and swallowed, so a bad alert never reaches the caller as an
            // exception.
            LOGGER.error("Error handling MODERATION_ALERT: {}", e.getMessage());
        }
    }

    @Nullable
    private static String readString(JsonObject payload, String key) {
        JsonElement element = payload.get(key);
        // A number or boolean stored under a string key yields null rather than its text form,
        // because only JSON strings pass this check.
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            return null;
        }
        return element.getAsString();
    }

    @Nullable
    private static Integer readInt(JsonObject payload, String key) {
        JsonElement element = payload.get(key);
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
            return null;
        }
        try {
            return element.getAsInt();
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
