/*
 * Shows a black full-screen wait view with a title, a waiting message whose trailing dots cycle
 * with a counter advanced by m_86600_, and, when MatchStateMachine holds a current match, a line
 * naming the opponent; the match is read again on each m_88315_ call.
 */
package com.valranix.ranked.match;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Screen displayed while waiting for the opponent.
 * Shows an animated waiting message.
 */
public class WaitingForOpponentScreen extends Screen {

    private static final int COLOR_WHITE = 0xFFFFFFFF;
    private static final int COLOR_MUTED = 0xFFAAAAAA;

    /**
     * Bumped once per m_86600_ call; starts at 0, so the message first shows no dots.
     */
    private int tickCount = 0;

    public WaitingForOpponentScreen() {
        super(Component.m_237115_("lwranked.waiting.title"));
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        tickCount++;
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Black background
        guiGraphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xFF000000);

        int centerX = this.f_96543_ / 2;
        int centerY = this.f_96544_ / 2;

        // Title
        guiGraphics.m_280653_(this.f_96547_,
            Component.m_237115_("lwranked.waiting.title"),
            centerX, centerY - 20, COLOR_WHITE);

        // Animated waiting message
        int dots = (tickCount / 10) % 4;
        // The dot count runs 0 to 3: tickCount 37 gives 37 / 10 = 3 dots, and tickCount 40 gives 4
        // % 4 = 0, so the dots start over.
        String waitingText = ".".repeat(dots);
        guiGraphics.m_280653_(this.f_96547_,
            Component.m_237115_("lwranked.waiting.message").m_7220_(Component.m_237113_(waitingText)),
            centerX, centerY + 10, COLOR_MUTED);

        // Opponent info
        var match = MatchStateMachine.getCurrentMatch();
        // With no current match, the opponent line is left out.
        if (match != null) {
            guiGraphics.m_280653_(this.f_96547_,
                Component.m_237110_("lwranked.waiting.vs", match.getOpponentName()),
                centerX, centerY + 40, COLOR_WHITE);
        }

        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6913_() {
        return false;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
