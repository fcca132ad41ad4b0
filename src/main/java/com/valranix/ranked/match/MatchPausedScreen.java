/*
 * Shows the paused-match screen, drawing each frame a title, a reason, the remaining pause time
 * and an info line above a forfeit button. The remaining time is recomputed every frame from
 * PauseManager's local end time, so nothing here needs ticking. Forfeit takes two clicks, the
 * first only arming a confirmation that any non-Enter key press cancels, and closing is refused
 * while PauseManager still reports a pause.
 */
package com.valranix.ranked.match;

import com.google.gson.JsonObject;
import com.valranix.ranked.network.NetworkManager;
import com.mojang.logging.LogUtils;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;

/**
 * Écran de pause affiché quand le match est en pause (déconnexion adversaire ou joueur).
 * Affiche le temps restant de la pause, le bouton FORFEIT, et un message d'info.
 */
public class MatchPausedScreen extends Screen {
    private static final Logger LOGGER = LogUtils.getLogger();

    // Colors
    private static final int TITLE_COLOR = 0xFFFF5555; // Rouge
    private static final int REASON_COLOR = 0xFFFFAA00; // Orange
    private static final int COUNTDOWN_COLOR = 0xFFFFFFFF; // Blanc
    private static final int INFO_COLOR = 0xFFAAAAAA; // Gris clair

    private final String pauseReason;
    /**
     * False until the first forfeit click; render reads it every frame to choose the button label,
     * and any key other than Enter clears it.
     */
    private boolean forfeitConfirmMode = false;
    @Nullable
    private Button forfeitButton;

    public MatchPausedScreen(String pauseReason) {
        super(Component.m_237115_("lwranked.pause.title"));
        this.pauseReason = pauseReason;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        // Forfeit button
        int buttonWidth = 120;
        int buttonHeight = 20;
        // Centres the 120 px button horizontally and places it 40 px above the bottom edge, below
        // the text block.
        int buttonX = (this.f_96543_ - buttonWidth) / 2;
        int buttonY = this.f_96544_ - 40;

        // This label is only the initial one; render overwrites it every frame from
        // forfeitConfirmMode, so no rebuild is needed when the mode flips.
        forfeitButton = Button.m_253074_(Component.m_237115_("lwranked.pause.forfeit"),
                        this::onForfeitClick)
                .m_252987_(buttonX, buttonY, buttonWidth, buttonHeight)
                .m_253136_();

        this.m_142416_(forfeitButton);

        LOGGER.debug("MatchPausedScreen initialized");
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics); // Dark background

        int centerX = this.f_96543_ / 2;
        // The text block starts 60 px above the vertical centre, and each line moves y down by a
        // fixed step of 30, then 25, then 25.
        int y = this.f_96544_ / 2 - 60;

        // Title
        Component title = Component.m_237115_("lwranked.pause.title");
        guiGraphics.m_280653_(this.f_96547_, title, centerX, y, TITLE_COLOR);
        y += 30;

        // Reason message
        Component reasonComponent;
        // Calling equals on the constant keeps this comparison from throwing when pauseReason is
        // null; codes other than the two known ones are shown as literal text.
        if ("OPPONENT_DISCONNECTED".equals(pauseReason)) {
            reasonComponent = Component.m_237115_("lwranked.pause.opponent_disconnected");
        } else if ("YOU_DISCONNECTED".equals(pauseReason)) {
            reasonComponent = Component.m_237115_("lwranked.pause.you_disconnected");
        } else {
            reasonComponent = Component.m_237113_(pauseReason); // Fallback
        }
        guiGraphics.m_280653_(this.f_96547_, reasonComponent, centerX, y, REASON_COLOR);
        y += 25;

        // Countdown
        long remainingMs = PauseManager.getPauseEndLocalMs() - System.currentTimeMillis();
        // Once the pause end time has passed the difference goes negative; clamping makes the
        // display stop at 00:00.
        if (remainingMs < 0) remainingMs = 0;

        // Integer division truncates, so 95,400 ms gives 95 s, which splits into 1 minute and 35
        // seconds and prints as 01:35.
        int totalSeconds = (int) (remainingMs / 1000);
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;

        String timeStr = String.format("%02d:%02d", minutes, seconds);
        Component remainingComponent = Component.m_237110_("lwranked.pause.remaining", timeStr);
        guiGraphics.m_280653_(this.f_96547_, remainingComponent, centerX, y, COUNTDOWN_COLOR);
        y += 25;

        // Info message
        Component infoComponent = Component.m_237115_("lwranked.pause.info");
        guiGraphics.m_280653_(this.f_96547_, infoComponent, centerX, y, INFO_COLOR);

        // Update forfeit button text (confirm mode)
        if (forfeitButton != null) {
            if (forfeitConfirmMode) {
                forfeitButton.m_93666_(Component.m_237115_("lwranked.pause.forfeit_confirm"));
            } else {
                forfeitButton.m_93666_(Component.m_237115_("lwranked.pause.forfeit"));
            }
        }

        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    private void onForfeitClick(Button button) {
        // The first click only arms confirmation and sends nothing; a FORFEIT message with an
        // empty JSON body goes out only on a click while already armed.
        if (!forfeitConfirmMode) {
            // First click: arm confirmation
            forfeitConfirmMode = true;
            LOGGER.debug("Forfeit button clicked - confirmation mode");
        } else {
            // Second click: confirm forfeit
            LOGGER.info("Player confirmed forfeit");
            // Send FORFEIT to server (GSON)
            NetworkManager.send("FORFEIT", new JsonObject());
        }
    }

    @Override
    public boolean m_7043_() {
        // Returning true asks the game to pause while this screen is open.
        return true; // Pause le jeu
    }

    @Override
    public boolean m_6913_() {
        return false; // Echap ne ferme pas l'ecran
    }

    @Override
    public void m_7379_() {
        // Only allow close if PauseManager.isPaused() returns false
        if (!PauseManager.isPaused()) {
            // While PauseManager reports a pause the close request is dropped and the screen stays
            // open; once the pause has ended it closes normally.
            super.m_7379_();
        }
        // Prevent close during pause
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Reset forfeit confirmation on any key press except Enter (257)
        if (forfeitConfirmMode && keyCode != GLFW.GLFW_KEY_ENTER) {
            // Enter keeps confirmation armed; every other key disarms it, and the key event is
            // still passed on to the default handling below.
            forfeitConfirmMode = false;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }
}
