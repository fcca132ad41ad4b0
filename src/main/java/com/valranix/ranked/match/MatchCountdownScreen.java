package com.valranix.ranked.match;

import com.mojang.logging.LogUtils;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;

/**
 * Écran de compte à rebours avant le début du match.
 * Affiche le titre avec le nombre de secondes restantes en gros.
 */
public class MatchCountdownScreen extends Screen {
    private static final Logger LOGGER = LogUtils.getLogger();

    // Colors
    private static final int COUNTDOWN_COLOR = 0xFFFFFFFF;
    private static final int TITLE_COLOR = 0xFF55FF55;
    private static final int SUBTITLE_COLOR = 0xFFAAAAAA;

    private int countdownSeconds;

    /**
     * The screen never counts down by itself, so the shown value changes only through
     * updateCountdown.
     */
    public MatchCountdownScreen(int initialCountdown) {
        super(Component.m_237113_("Match Starting"));
        this.countdownSeconds = initialCountdown;
        LOGGER.info("MatchCountdownScreen created with {}s countdown", initialCountdown);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        LOGGER.debug("MatchCountdownScreen initialized");
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Background - noir opaque
        guiGraphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xFF000000);

        int centerX = this.f_96543_ / 2;
        int centerY = this.f_96544_ / 2;

        // Title
        Component title = Component.m_237115_("lwranked.countdown.title");
        guiGraphics.m_280653_(this.f_96547_, title, centerX, centerY - 50, TITLE_COLOR);

        // Countdown number (gros)
        String countdownText = String.valueOf(countdownSeconds);
        // Push and pop keep the 4x scale away from the subtitle drawn afterwards. Translating
        // before scaling makes (0, -4) land 16 px above the centre.
        guiGraphics.m_280168_().m_85836_();
        guiGraphics.m_280168_().m_252880_(centerX, centerY, 0);
        guiGraphics.m_280168_().m_85841_(4.0f, 4.0f, 1.0f); // Scale 4x
        guiGraphics.m_280653_(this.f_96547_, Component.m_237113_(countdownText), 0, -4, COUNTDOWN_COLOR);
        guiGraphics.m_280168_().m_85849_();

        // Subtitle
        Component subtitle = Component.m_237115_("lwranked.countdown.subtitle");
        guiGraphics.m_280653_(this.f_96547_, subtitle, centerX, centerY + 50, SUBTITLE_COLOR);
    }

    /**
     * Any value is accepted and shown as is, including zero or a negative number.
     */
    public void updateCountdown(int seconds) {
        this.countdownSeconds = seconds;
        LOGGER.debug("Countdown updated to {}s", seconds);
    }

    public int getCountdownSeconds() {
        return countdownSeconds;
    }

    @Override
    public boolean m_6913_() {
        // Echap ne ferme pas l'ecran
        return false;
    }

    @Override
    public boolean m_7043_() {
        // Met le jeu en pause pendant le countdown
        return true;
    }

    /**
     * A close request before RUNNING is dropped without any feedback, so the screen stays up until
     * the state machine reaches RUNNING.
     */
    @Override
    public void m_7379_() {
        // Only allow closing once the match is running
        if (MatchStateMachine.getState() == MatchStateMachine.State.RUNNING) {
            super.m_7379_();
        }
        // Ignore close during countdown
    }
}
