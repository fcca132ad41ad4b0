/*
 * Death overlay for training runs that reuses DeathOverlayScreen with its own title and headline.
 * It adds two stacked, centred buttons: one calls WorldCreator.restartTrainingWorld, and the other
 * disconnects from the current world and opens RankedTitleScreen.
 */
package com.valranix.ranked.client.screen;

import com.valranix.ranked.match.WorldCreator;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.GenericDirtMessageScreen;
import net.minecraft.network.chat.Component;

/**
 * Death overlay for training runs, built on {@link DeathOverlayScreen}; offers
 * restarting the run or returning to the main menu.
 */
public class TrainingRunOverScreen extends DeathOverlayScreen {
    public TrainingRunOverScreen(@Nullable Component causeOfDeath) {
        super(Component.m_237115_("lwranked.training.run_over.title"), causeOfDeath);
    }

    @Override
    protected Component headline() {
        return Component.m_237115_("lwranked.training.run_over.reason");
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        int buttonX = (this.f_96543_ - BUTTON_WIDTH) / 2;
        // The restart button sits 96 px below the quarter-height mark, and the back button sits 26
        // px under it.
        int startY = this.f_96544_ / 4 + 96;

        // Restart a fresh run.
        m_142416_(LWRButton.primary(buttonX, startY, BUTTON_WIDTH, BUTTON_HEIGHT,
            Component.m_237115_("lwranked.training.run_over.restart"),
            ACCENT_EMERALD,
            btn -> WorldCreator.restartTrainingWorld()));

        // Back to the main menu.
        m_142416_(LWRButton.secondary(buttonX, startY + 26, BUTTON_WIDTH, BUTTON_HEIGHT,
            Component.m_237115_("lwranked.training.run_over.back"),
            TEXT_MUTED,
            btn -> leaveToMenu()));
    }

    private void leaveToMenu() {
        Minecraft mc = Minecraft.m_91087_();
        // The world is disconnected only when one is loaded. A saving-level message screen is then
        // shown through m_91320_ before RankedTitleScreen replaces it.
        if (mc.f_91073_ != null) {
            mc.f_91073_.m_7462_();
        }
        mc.m_91320_(new GenericDirtMessageScreen(Component.m_237115_("menu.savingLevel")));
        mc.m_91152_(new RankedTitleScreen());
    }
}
