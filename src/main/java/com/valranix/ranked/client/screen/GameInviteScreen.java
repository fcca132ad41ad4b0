package com.valranix.ranked.client.screen;

import com.valranix.ranked.friend.FriendManager;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Modal for an incoming game invite (duel or coop).
 * <p>
 * ESC does not close it ({@link #m_6913_()} returns false); the player must
 * explicitly Accept or Decline. When the invite expires the modal closes itself
 * without sending a response.
 * <p>
 * Layout: an accent "INVITE" title, a "X IS INVITING YOU" line, a live
 * "Expires in Ns" line, and Accept/Decline buttons.
 */
public class GameInviteScreen extends LWRScreenBase {
    private static final int PANEL_WIDTH = 250;
    private static final int PANEL_HEIGHT = 96;

    private final FriendManager.GameInvite invite;
    /** Screen to return to after declining or when the invite expires. */
    private final @Nullable Screen parent;

    /** Guards against a respond firing twice (button + our own timeout dismiss). */
    private boolean answered = false;

    public GameInviteScreen(FriendManager.GameInvite invite, @Nullable Screen parent) {
        super(Component.m_237115_("lwranked.friend.invite_title"));
        this.invite = invite;
        this.parent = parent;
    }

    private boolean isDuel() {
        // Any type other than "DUEL" is treated as coop, both for routing the response and for the
        // colours.
        return "DUEL".equals(invite.type());
    }

    /** Seconds left until the invite expires, clamped at zero. */
    private long secondsLeft() {
        // Integer division floors the result: 4900 ms left shows 4, and anything under 1000 ms
        // already reads 0. The countdown therefore dismisses the modal up to a second before
        // expiresAt.
        return Math.max(0, (invite.expiresAt() - System.currentTimeMillis()) / 1000L);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        int panelY = centerY(PANEL_HEIGHT);
        int buttonY = panelY + PANEL_HEIGHT - 28;
        // half is 122. Accept spans left+10 to left+122, Decline spans left+128 to left+240, which
        // leaves a 6 px gap and 10 px margins inside the 250 px panel.
        int half = (PANEL_WIDTH - 6) / 2; // accept | decline gap ~6px
        int left = centerX(PANEL_WIDTH);

        m_142416_(LWRButton.primary(left + 10, buttonY, half - 10, 20,
                Component.m_237115_("lwranked.friend.accept"), ACCENT_EMERALD,
                b -> respond(true)));
        m_142416_(LWRButton.secondary(left + half + 6, buttonY, half - 10, 20,
                Component.m_237115_("lwranked.friend.decline"), ACCENT_RED,
                b -> respond(false)));
    }

    /** Send the response (accept or decline) to the correct type and leave the modal. */
    private void respond(boolean accept) {
        // The flag is set before anything is sent, so a second click or the expiry check in the
        // same frame sends nothing further.
        if (answered) return;
        answered = true;
        if (accept) {
            if (isDuel()) FriendManager.acceptDuel(invite.inviteId());
            else FriendManager.acceptCoop(invite.inviteId());
        } else {
            if (isDuel()) FriendManager.declineDuel(invite.inviteId());
            else FriendManager.declineCoop(invite.inviteId());
        }
        // Accept closes the screen; decline returns to the parent screen.
        if (f_96541_ != null) {
            // parent may be null; a decline with no parent then behaves like an accept and closes
            // to no screen.
            f_96541_.m_91152_(accept ? null : parent);
        }
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Invite expired — just dismiss without responding. The remaining-second
        // countdown in render reaching 0 lands here.
        if (!answered && secondsLeft() <= 0 && f_96541_ != null) {
            answered = true;
            f_96541_.m_91152_(parent);
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        int cx = this.f_96543_ / 2;
        int panelX = centerX(PANEL_WIDTH);
        int panelY = centerY(PANEL_HEIGHT);
        int accent = isDuel() ? ACCENT_EMERALD : ACCENT_VIOLET;

        drawAccentPanel(g, panelX, panelY, PANEL_WIDTH, PANEL_HEIGHT, accent);

        drawCenteredLetterSpaced(g, Component.m_237115_("lwranked.friend.invite_title").getString(),
                cx, panelY + 10, accent, 2);

        g.m_280653_(this.f_96547_,
                Component.m_237110_(isDuel() ? "lwranked.friend.invite_duel_msg"
                        : "lwranked.friend.invite_coop_msg", invite.senderName()),
                cx, panelY + 30, TEXT_PRIMARY);

        g.m_280653_(this.f_96547_,
                Component.m_237110_("lwranked.friend.invite_expires", (int) secondsLeft()),
                cx, panelY + 46, TEXT_MUTED);

        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    /** ESC doesn't dismiss it; the invite can only be answered or expire. */
    @Override
    public boolean m_6913_() {
        return false;
    }

}
