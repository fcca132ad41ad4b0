package com.valranix.ranked.compat;

import com.lwi.luckytweaks.api.LuckyTweaksApi;
import com.valranix.ranked.update.ModVersions;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModList;

/**
 * Pont vers l'arbitrage des morts de LuckyTweaks (vies partagees), disponible depuis 1.1.2.
 *
 * <p>N'est appele que derriere {@link ModsPresent#LUCKYTWEAKS} : sans le mod, ses classes ne sont
 * jamais touchees.
 */
public final class LuckyTweaksDeathBridge {

    /** Premiere version de LuckyTweaks qui arbitre les morts. */
    private static final String MIN_VERSION = "1.1.2";

    private LuckyTweaksDeathBridge() {}

    /** Inscrit {@code onFell} aupres de l'arbitrage des morts ; faux si LuckyTweaks est absent ou avant 1.1.2. */
    public static boolean observeDeaths(Consumer<ServerPlayer> onFell) {
        String version = ModList.get().getModContainerById("luckytweaks")
                .map(container -> container.getModInfo().getVersion().toString())
                .orElse(null);
        if (version == null || ModVersions.compare(version, MIN_VERSION) < 0) return false;
        LuckyTweaksApi.registerFellListener(onFell::accept);
        return true;
    }
}
