/*
 * Shows a ranked-match death overlay with a centered respawn button, a fixed headline and one
 * extra line carrying MatchStats.deaths.
 */
package com.valranix.ranked.client.screen;

import com.valranix.ranked.match.MatchStats;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Death screen for ranked play, built on {@link DeathOverlayScreen}. Offers a respawn button and
 * shows the player's death count for the match.
 */
@SuppressWarnings("null")
public class RankedDeathScreen extends DeathOverlayScreen {

    public RankedDeathScreen(@Nullable Component causeOfDeath) {
        super(Component.m_237115_("lwranked.match.death.title"), causeOfDeath);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        m_142416_(LWRButton.primary((this.f_96543_ - BUTTON_WIDTH) / 2, this.f_96544_ / 4 + 96, BUTTON_WIDTH, BUTTON_HEIGHT,
                Component.m_237115_("lwranked.match.death.respawn"), ACCENT_EMERALD,
                b -> this.respawn()));
    }

    @Override
    protected Component headline() {
        return Component.m_237115_("lwranked.match.death.reason");
    }

    @Override
    protected void collectExtraLines(List<Component> lines) {
        lines.add(Component.m_237110_("lwranked.match.death.deaths", MatchStats.deaths));
    }

    private void respawn() {
        Minecraft mc = Minecraft.m_91087_();
        // The player method is skipped when no player exists, but the screen is still cleared on
        // the next line, so the button always closes the overlay.
        if (mc.f_91074_ != null) {
            mc.f_91074_.m_7583_();
        }
        mc.m_91152_(null);
    }
}
