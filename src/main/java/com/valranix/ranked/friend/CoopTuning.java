package com.valranix.ranked.friend;

import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

/**
 * Reglages serveur propres a l'hebergement de co-op.
 *
 * <p>La distance de simulation est plafonnee a {@link #SIMULATION_CAP}
 * UNIQUEMENT quand l'hote heberge une session co-op.
 */
public final class CoopTuning {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Distance de simulation maximale imposee en session co-op (chunks). */
    public static final int SIMULATION_CAP = 10;

    private CoopTuning() {}

    /** Vrai UNIQUEMENT quand une session co-op est en cours et que ce client en est l'hote. */
    public static boolean isHostedCoop() {
        // Both conditions are required, so a guest in a co-op session is never capped.
        return CoopManager.isInCoopSession() && CoopManager.isCoopHost();
    }

    /**
     * Borne une valeur de distance de simulation a {@link #SIMULATION_CAP} en
     * hebergement de co-op ; renvoie la valeur demandee telle quelle sinon.
     */
    public static int clampSimulationDistance(int requested) {
        // Values at or below the cap pass unchanged. For example, 16 becomes 10 and 8 stays 8.
        if (isHostedCoop() && requested > SIMULATION_CAP) {
            LOGGER.info("[Coop] Distance de simulation bornee a {} chunks (option : {})",
                    SIMULATION_CAP, requested);
            return SIMULATION_CAP;
        }
        return requested;
    }

    /**
     * Rend au serveur la distance de simulation relue depuis les options de
     * l'hote (au minimum 2).
     */
    public static void restoreSimulationDistance(MinecraftServer server) {
        // The value is read again from the host's options rather than from the earlier clamped
        // value, which lifts the co-op cap.
        int requested = Minecraft.m_91087_().f_91066_.m_232001_().m_231551_();
        // Values below 2 are raised. For example, 1 becomes 2 and 12 stays 12.
        int effective = Math.max(2, requested);
        server.m_6846_().m_184211_(effective);
        LOGGER.info("[Coop] Distance de simulation rendue a l'option de l'hote : {}", effective);
    }
}
