package com.valranix.ranked.compat;

import net.minecraftforge.fml.ModList;

/**
 * Presence des mods avec lesquels le mod s'accorde, lue une fois dans la liste des mods charges.
 *
 * <p>Les ponts de {@code compat} ne sont appeles que derriere ces drapeaux : sans le mod, aucune
 * de ses classes n'est touchee.
 */
public final class ModsPresent {

    /** FPS Reducer : limitation des images par seconde au repos. */
    public static final boolean FPSREDUCER = loaded("fpsreducer");
    /** LuckyTweaks : ecouteur de casse des lucky blocks et arbitrage des morts. */
    public static final boolean LUCKYTWEAKS = loaded("luckytweaks");
    /** LuckyStats : statistiques de luck {@code luckstats:luck_total} et {@code luckstats:luck_count}. */
    public static final boolean LUCKYSTATS = loaded("luckstats");

    private ModsPresent() {}

    private static boolean loaded(String modId) {
        return ModList.get().isLoaded(modId);
    }
}
