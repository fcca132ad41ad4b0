package com.valranix.ranked.client.handler;

import com.valranix.ranked.friend.CoopManager;
import com.valranix.ranked.match.WorldCreator;
import com.valranix.ranked.recording.PacketRecorder;
import com.valranix.ranked.replay.ReplayRouter;
import com.valranix.ranked.replay.packet.LiveSpectateSession;
import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Client tick handler for the LWRanked mod.
 *
 * <p>Drives recording and replay ticks, the co-op heartbeat, co-op guest
 * arrival detection and the deferred LAN opening for co-op hosts.</p>
 */
@Mod.EventBusSubscriber(modid = "lwranked", value = Dist.CLIENT)
public class ClientTickHandler {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * At 20 ticks per second, 40 ticks is 2 seconds.
     */
    private static final int LAN_OPEN_DELAY_TICKS = 40; // 2 seconds delay before opening LAN
    private static int lanOpenDelayCounter = 0;
    private static boolean waitingToOpenLan = false;

    /**
     * Seuil de MSPT moyen en dessous duquel le monde est considere digere.
     */
    private static final float SETTLED_TICK_MS = 55.0F;

    private static final int SETTLE_SAMPLE_TICKS = 10;

    /** Garde-fou absolu : l'invite est convie au plus tard a ce tick meme si le monde reste lourd. */
    private static final int SETTLE_TIMEOUT_TICKS = 400;

    /** Tics d'attente ecoules ; -1 tant que l'attente n'a pas commence. */
    private static int settleWaitTicks = -1;

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // The event fires at both START and END. Acting only at END runs everything once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();

        PacketRecorder.onClientTick();
        ReplayRouter.tick();
        LiveSpectateSession.tick();

        // Co-op: per-tick session update
        CoopManager.tick();

        // Co-op: detect guest arrival (works from any screen)
        detectCoopGuestArrival(mc);

        // Co-op: Handle deferred LAN open for host co-op matches.
        // On attend le delai puis que le monde soit digere avant d'ouvrir le LAN.
        if (WorldCreator.hasPendingCoopLanOpen()) {
            // The wait only starts once player, level and integrated server all exist. Until then
            // the pending flag stays set and nothing counts.
            if (mc.f_91074_ != null && mc.f_91073_ != null && mc.m_91092_() != null) {
                if (!waitingToOpenLan) {
                    waitingToOpenLan = true;
                    lanOpenDelayCounter = 0;
                    LOGGER.info("[Coop] World loaded, waiting {} ticks before opening LAN", LAN_OPEN_DELAY_TICKS);
                } else {
                    // The arming tick does not count. The counter reaches 40 on the 41st tick
                    // after arming, and only then is isWorldDigested called.
                    lanOpenDelayCounter++;
                    // Attendre le délai + que le monde soit digéré
                    if (lanOpenDelayCounter >= LAN_OPEN_DELAY_TICKS && isWorldDigested(mc)) {
                        WorldCreator.clearPendingCoopLanOpen();
                        waitingToOpenLan = false;
                        lanOpenDelayCounter = 0;
                        // With -1, the next call's increment lands on 0, which is a sampling tick.
                        settleWaitTicks = -1; // pret pour le prochain match
                        LOGGER.info("[Coop] Opening LAN for co-op session");
                        CoopManager.onHostWorldReady();
                    }
                }
            }
        } else if (waitingToOpenLan) {
            // The pending open was cleared elsewhere mid-wait. Drop the wait state so a later
            // match starts from zero.
            waitingToOpenLan = false;
            lanOpenDelayCounter = 0;
            settleWaitTicks = -1;
        }
    }

    /**
     * Vrai quand le serveur integre est revenu sous le seuil de MSPT : c'est alors
     * qu'on convie l'invite.
     *
     * <p>Teste le MSPT du serveur (cible 50 ms par tic) plutot qu'un compteur de
     * chunks. Un plafond d'attente garantit que l'invite est toujours conviee.</p>
     */
    private static boolean isWorldDigested(Minecraft mc) {
        MinecraftServer server = mc.m_91092_();
        // Without an integrated server there is nothing to measure, so never block.
        if (server == null) {
            return true;
        }
        // The first call gives 0, which is sampled at once. Later samples fall at 10, 20 and so
        // on, and the guest is invited by 400 at the latest.
        settleWaitTicks++;
        if (settleWaitTicks >= SETTLE_TIMEOUT_TICKS) {
            LOGGER.warn("[Coop] Monde toujours lourd apres {} ticks ({} ms/tick) : l'invite est convie malgre tout",
                    settleWaitTicks, Math.round(server.m_129903_()));
            return true;
        }
        // On ne juge qu'une fois tous les dix ticks.
        if (settleWaitTicks % SETTLE_SAMPLE_TICKS != 0) {
            return false;
        }
        float averageMs = server.m_129903_();
        // The threshold is 55 ms against the 50 ms target, which tolerates slight lag.
        if (averageMs <= SETTLED_TICK_MS) {
            // Logs only if the first sample failed, i.e. the world settled at tick 20 or later.
            if (settleWaitTicks > SETTLE_SAMPLE_TICKS) {
                LOGGER.info("[Coop] Monde digere apres {} ticks ({} ms/tick)",
                        settleWaitTicks, Math.round(averageMs));
            }
            return true;
        }
        LOGGER.debug("[Coop] Generation en cours ({} ms/tick), l'invite attend", Math.round(averageMs));
        return false;
    }

    /**
     * Detects when a co-op guest player has entered the co-op world.
     * Called from onClientTick so it works whatever screen is open.
     */
    private static void detectCoopGuestArrival(Minecraft mc) {
        if (!CoopManager.isInCoopSession()) return;
        if (CoopManager.isCoopHost()) return;
        if (CoopManager.hasEnteredCoopWorld()) return;

        // Guest is in co-op world when level and player exist but singleplayer server is null
        if (mc.f_91073_ != null && mc.f_91074_ != null && mc.m_91092_() == null) {
            CoopManager.notifyGuestJoined();
        }
    }

    /**
     * Notifies CoopManager when the player logs out of a world.
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        CoopManager.onCoopWorldLeft();
    }
}
