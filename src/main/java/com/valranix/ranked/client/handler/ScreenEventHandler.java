/*
 * Intercepts client screen openings and swaps in the mod's own screens. A title screen is routed
 * in priority order: first the update-required screen while VersionGate reports the client
 * outdated, then the consent screen until replay consent is accepted, then RankedTitleScreen. The
 * multiplayer server list is always replaced by RankedTitleScreen. A death screen has its cause
 * read through the mixin accessor and passed to a replacement chosen by phase, or the vanilla
 * screen is kept.
 */
package com.valranix.ranked.client.handler;

import com.valranix.ranked.client.screen.ConsentScreen;
import com.valranix.ranked.client.screen.CoopRunOverScreen;
import com.valranix.ranked.client.screen.RankedDeathScreen;
import com.valranix.ranked.client.screen.RankedTitleScreen;
import com.valranix.ranked.client.screen.TrainingRunOverScreen;
import com.valranix.ranked.client.screen.UpdateRequiredScreen;
import com.valranix.ranked.consent.ReplayConsent;
import com.valranix.ranked.friend.CoopManager;
import com.valranix.ranked.match.MatchStateMachine;
import com.valranix.ranked.match.WorldCreator;
import com.valranix.ranked.mixin.MixinDeathScreenCause;
import com.valranix.ranked.update.VersionGate;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Replaces game screens with mod screens when they open.
 *
 * <p>Title -> update/consent/RankedTitleScreen, Death -> phase-appropriate death screen,
 * MultiplayerScreen -> redirects to ranked title.</p>
 */
@Mod.EventBusSubscriber(modid = "lwranked", value = Dist.CLIENT)
public class ScreenEventHandler {

    @SubscribeEvent
    public static void onScreenOpening(ScreenEvent.Opening event) {
        if (event.getScreen() instanceof TitleScreen) {
            // This check comes first, so an outdated client never reaches the consent screen or
            // the ranked title.
            if (VersionGate.isOutdated()) {
                // If the screen being opened is already this type, it is left as is rather than
                // replaced by a fresh instance.
                if (!(event.getScreen() instanceof UpdateRequiredScreen)) {
                    event.setNewScreen(new UpdateRequiredScreen());
                }
                return;
            }
            // Le consentement a l'enregistrement passe avant tout menu de jeu.
            if (!ReplayConsent.isAccepted()) {
                if (!(event.getScreen() instanceof ConsentScreen)) {
                    event.setNewScreen(new ConsentScreen());
                }
                return;
            }
            if (!(event.getScreen() instanceof RankedTitleScreen)) {
                event.setNewScreen(new RankedTitleScreen());
            }
            return;
        }

        // Replaced regardless of version or consent state; the return keeps control out of the
        // death-screen branch.
        if (event.getScreen() instanceof JoinMultiplayerScreen) {
            event.setNewScreen(new RankedTitleScreen());
            return;
        }

        if (event.getScreen() instanceof DeathScreen death) {
            // The cast relies on the mixin interface applied to DeathScreen; the cause may be
            // null, which every replacement accepts.
            Component cause = ((MixinDeathScreenCause) death).lwranked$getCauseOfDeath();
            Screen replacement = replacementFor(cause);
            if (replacement != null) {
                event.setNewScreen(replacement);
            }
        }
    }

    /**
     * Picks the death screen for the current phase, or null to keep the vanilla
     * death screen. A ranked match is checked before co-op.
     */
    @Nullable
    private static Screen replacementFor(@Nullable Component cause) {
        // A ranked match wins even when a co-op session is also active.
        if (MatchStateMachine.isInRankedMatch()) {
            return new RankedDeathScreen(cause);
        }
        if (isCoopRunOver()) {
            return new CoopRunOverScreen(cause);
        }
        if (isTrainingRunOver()) {
            return new TrainingRunOverScreen(cause);
        }
        return null;
    }

    /**
     * Only counts as over while a co-op session is active, a level is loaded and a flag on that
     * level's data is set.
     */
    private static boolean isCoopRunOver() {
        if (!CoopManager.isInCoopSession()) {
            return false;
        }
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91073_ != null && mc.f_91073_.m_6106_().m_5466_();
    }

    /**
     * Needs the integrated server, so it never matches while connected to a remote server.
     */
    private static boolean isTrainingRunOver() {
        Minecraft mc = Minecraft.m_91087_();
        MinecraftServer server = mc.m_91092_();
        if (mc.f_91073_ == null || server == null || !mc.f_91073_.m_6106_().m_5466_()) {
            return false;
        }
        try {
            String worldName = server.m_129910_().m_5462_();
            return WorldCreator.isTrainingWorld(worldName);
        } catch (Exception e) {
            return false;
        }
    }
}
