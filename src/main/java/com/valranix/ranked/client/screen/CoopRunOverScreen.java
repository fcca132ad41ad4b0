package com.valranix.ranked.client.screen;

import com.valranix.ranked.friend.CoopManager;
import com.valranix.ranked.friend.CoopScoreboard;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.GenericDirtMessageScreen;
import net.minecraft.network.chat.Component;

/**
 * Ecran affiche quand une partie coop se termine.
 *
 * Layout centre :
 *   - Titre "Run termine"
 *   - Cause de la mort
 *   - Score final + nombre de morts de la session (CoopScoreboard)
 *   - Partenaire(s) du duo (depuis CoopManager, peut etre absent)
 * Et un bouton "Retour au menu".
 */
public class CoopRunOverScreen extends DeathOverlayScreen {

    /**
     * causeOfDeath may be null, in which case the base class skips that line.
     */
    public CoopRunOverScreen(@Nullable Component causeOfDeath) {
        super(Component.m_237115_("lwranked.coop.run_over.title"), causeOfDeath);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // The button is centred horizontally using the base class BUTTON_WIDTH.
        m_142416_(LWRButton.primary(
                (f_96543_ - BUTTON_WIDTH) / 2,
                f_96544_ / 4 + 96,
                BUTTON_WIDTH,
                BUTTON_HEIGHT,
                Component.m_237115_("lwranked.coop.run_over.back"),
                TITLE_COLOR,
                b -> leaveToMenu()));
    }

    @Override
    protected Component headline() {
        return Component.m_237115_("lwranked.coop.run_over.reason");
    }

    @Override
    protected void collectExtraLines(List<Component> lines) {
        // This runs on every frame the base class draws, so the count is read anew each time.
        int deaths = CoopScoreboard.readSessionDeaths();
        // Une valeur negative signifie qu'il n'y a pas de bilan de morts a afficher.
        if (deaths >= 0) {
            lines.add(Component.m_237110_("lwranked.coop.run_over.deaths", deaths));
        }

        // A null label drops the partner line rather than showing an empty one.
        String partners = CoopManager.getPartnersLabel();
        if (partners != null) {
            lines.add(Component.m_237110_("lwranked.coop.run_over.with", partners));
        }
    }

    private void leaveToMenu() {
        // The order is f_91073_ first, only when there is one, then the saving message screen,
        // then the title screen.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != null) {
            mc.f_91073_.m_7462_();
        }
        mc.m_91320_(new GenericDirtMessageScreen(
                Component.m_237115_("menu.savingLevel")));
        mc.m_91152_(new RankedTitleScreen());
    }
}
