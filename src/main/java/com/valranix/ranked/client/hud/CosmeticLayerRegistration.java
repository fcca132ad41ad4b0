/*
 * Hooks the cosmetics layer into the client's renderers and clears cached cosmetics on disconnect.
 * On the MOD bus, onAddLayers visits every player skin renderer, attaches a new CosmeticLayer to
 * each one and logs how many were attached. The nested Lifecycle class listens on the default
 * event bus and clears CosmeticCache when the client logs out.
 */
package com.valranix.ranked.client.hud;

import com.valranix.ranked.cosmetics.CosmeticCache;
import com.mojang.logging.LogUtils;

import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Branchement au bus MOD cote client : ajoute {@link CosmeticLayer} a tous les
 * renderers de joueurs.
 */
@Mod.EventBusSubscriber(modid = "lwranked", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CosmeticLayerRegistration {

    private static final Logger LOGGER = LogUtils.getLogger();

    private CosmeticLayerRegistration() {
    }

    @SubscribeEvent
    public static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        // Counts attachments only for the log line below.
        int attached = 0;
        for (String skin : event.getSkins()) {
            // Skins whose renderer is not a PlayerRenderer are skipped; each PlayerRenderer gets
            // its own layer instance.
            if (event.getSkin(skin) instanceof PlayerRenderer renderer) {
                renderer.m_115326_(new CosmeticLayer(renderer));
                attached++;
            }
        }
        LOGGER.info("Calque de cosmetiques attache a {} rendu(s) de joueur", attached);
    }

    /** Vide le cache de cosmetiques a la deconnexion. */
    @Mod.EventBusSubscriber(modid = "lwranked", value = Dist.CLIENT)
    public static final class Lifecycle {

        private Lifecycle() {
        }

        @SubscribeEvent
        public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
            // Clearing here keeps cosmetics from one session from carrying over to the next
            // server.
            CosmeticCache.clear();
        }
    }
}
