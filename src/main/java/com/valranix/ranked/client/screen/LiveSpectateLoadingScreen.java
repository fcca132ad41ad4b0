/*
 * Shows a waiting screen for a live spectate attempt, reading the watched player's name, the state
 * and the status line from LiveSpectateSession on every frame, so it keeps no state of its own.
 */
package com.valranix.ranked.client.screen;

import com.valranix.ranked.replay.packet.LiveSpectateSession;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * Minimal status screen shown while the spectate connection is established.
 * <p>
 * Shows the watched player, the session's status line and a cancel button.
 */
public class LiveSpectateLoadingScreen extends LWRScreenBase {
    public LiveSpectateLoadingScreen() {
        super(Component.m_237115_("lwranked.live.watching_title"));
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Both this button and m_7379_ call LiveSpectateSession.cancel(), so either path ends the
        // attempt.
        m_142416_(Button.m_253074_(Component.m_237115_("gui.cancel"), button -> LiveSpectateSession.cancel())
                .m_252987_(centerX(150), this.f_96544_ / 2 + 30, 150, 20)
                .m_253136_());
    }

    @Override
    public void m_7379_() {
        // Closing the screen cancels the spectate attempt.
        LiveSpectateSession.cancel();
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(guiGraphics);
        int centerX = this.f_96543_ / 2;
        guiGraphics.m_280653_(this.f_96547_,
                Component.m_237110_("lwranked.live.watching_player", LiveSpectateSession.getPlayerName()),
                centerX, this.f_96544_ / 2 - 30, TEXT_PRIMARY);
        // In the ERROR state the status line turns red and the hint below it is hidden; other
        // states show the muted line plus the hint.
        boolean failed = LiveSpectateSession.getState() == LiveSpectateSession.State.ERROR;
        guiGraphics.m_280137_(this.f_96547_, LiveSpectateSession.getStatusLine(),
                centerX, this.f_96544_ / 2 - 8, failed ? ACCENT_RED : TEXT_MUTED);
        if (!failed) {
            guiGraphics.m_280653_(this.f_96547_, Component.m_237115_("lwranked.live.watching_hint"),
                    centerX, this.f_96544_ / 2 + 8, TEXT_DIM);
        }
        // Runs last so the cancel button paints over the text.
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }
}
