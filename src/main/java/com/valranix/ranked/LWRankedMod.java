package com.valranix.ranked;

import com.mojang.logging.LogUtils;

import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Point d'entree du mod. Les handlers s'enregistrent par {@code @Mod.EventBusSubscriber}.
 */
@Mod(LWRankedMod.MOD_ID)
public final class LWRankedMod {

    public static final String MOD_ID = "lwranked";
    public static final Logger LOGGER = LogUtils.getLogger();

    public LWRankedMod() {
        LOGGER.info("Lucky World Ranked charge");
    }
}
