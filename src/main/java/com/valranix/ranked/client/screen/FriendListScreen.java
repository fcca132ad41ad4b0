/*
 * Builds a friend-list screen whose buttons are laid out by m_232761_ and whose row labels are
 * painted separately by m_88315_. Both walk the same slice of the current list, using the shared
 * scrollOffset and the same row height. m_7856_ registers a FriendManager update callback that
 * re-runs the layout, then requests the list; m_7861_ unregisters that callback. Toggling between
 * friends and pending requests, changing the lives mode, and scrolling each re-run the layout so
 * the buttons track the visible rows. Invite clicks store a feedback message that m_88315_ shows
 * for four seconds and then drops.
 */
package com.valranix.ranked.client.screen;

import com.valranix.ranked.friend.CoopManager;
import com.valranix.ranked.friend.CoopSettings;
import com.valranix.ranked.friend.FriendManager;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

/**
 * Friend list screen.
 * Each online friend row offers duel / coop invite actions; pending requests are
 * reachable via a toggle button.
 */
public class FriendListScreen extends LWRScreenBase {
    /**
     * Row pitch shared by layout, painting and scrolling; buttons and labels stay aligned only
     * because all three read this constant.
     */
    private static final int ENTRY_HEIGHT = 28;
    /**
     * Rows span 300 pixels starting at centerX - 150, so the row buttons are placed as offsets
     * back from the row's right edge at startX + 300.
     */
    private static final int LIST_WIDTH = 300;

    /** Transient send feedback: message + the moment it was set. */
    private @Nullable Component feedback = null;
    /**
     * System.currentTimeMillis() value taken when the current feedback was set; m_88315_ compares
     * against it on each frame.
     */
    private long feedbackAt = 0L;
    private static final long FEEDBACK_DURATION_MS = 4_000L;

    private static final int BUTTON_WIDTH = 50;
    private static final int SMALL_BUTTON_WIDTH = 40;

    private EditBox addFriendInput;
    /**
     * Index of the first visible row in whichever list is shown; m_232761_, m_88315_ and m_6050_
     * all read it, so they must agree.
     */
    private int scrollOffset = 0;
    private boolean showingRequests = false;

    public FriendListScreen() {
        super(Component.m_237115_("lwranked.friend.title"));
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        // The callback rebuilds only while f_96541_ is non-null and its f_91080_ is this instance;
        // it stays registered until m_7861_ replaces it with null.
        FriendManager.setOnFriendListUpdated(friends -> {
            if (f_96541_ != null && f_96541_.f_91080_ == this) m_232761_();
        });
        // The callback is set before the request is issued, so a reply can trigger the rebuild;
        // the m_232761_ call below lays out whatever FriendManager already holds.
        FriendManager.requestFriendList();

        m_232761_();
    }

    @Override
    protected void m_232761_() {
        m_169413_();

        int centerX = f_96543_ / 2;
        int topY = 50;

        // Add friend input + send button
        addFriendInput = new EditBox(this.f_96547_, centerX - 150, topY, 220, 20,
                Component.m_237115_("lwranked.friend.add_placeholder"));
        addFriendInput.m_257771_(Component.m_237115_("lwranked.friend.add_placeholder"));
        addFriendInput.m_94199_(32);
        m_142416_(addFriendInput);

        m_142416_(Button.m_253074_(Component.m_237115_("lwranked.friend.send_request"), button -> {
            // Only a non-empty trimmed name is sent and then the box is emptied, so a
            // whitespace-only entry is neither sent nor cleared.
            String name = addFriendInput.m_94155_().trim();
            if (!name.isEmpty()) {
                FriendManager.sendFriendRequest(name);
                addFriendInput.m_94144_("");
            }
        }).m_252987_(centerX + 150 - 75, topY, 75, 20).m_253136_());

        topY += 30;

        // Requests toggle (when there are pending requests, or to leave the requests view once
        // they are gone) + lives toggle.
        List<FriendManager.FriendRequestInfo> requests = FriendManager.getPendingRequests();
        // While showingRequests is true the button stays even once the requests list is empty,
        // labelled with the title key, so the user can get back to the friends view.
        if (!requests.isEmpty() || showingRequests) {
            Component label = showingRequests
                    ? Component.m_237115_("lwranked.friend.title")
                    : Component.m_237110_("lwranked.friend.pending_requests", requests.size());
            m_142416_(Button.m_253074_(label, button -> {
                showingRequests = !showingRequests;
                // Reset to 0 because the offset from one list may point past the end of the other,
                // shorter list.
                scrollOffset = 0;
                m_232761_();
            }).m_252987_(centerX - 150, topY, 100, 18).m_253136_());
        }

        Button livesToggle = Button.m_253074_(
                Component.m_237110_("lwranked.coop.lives.button",
                        Component.m_237115_(CoopSettings.getLivesMode().translationKey())),
                button -> {
                    CoopSettings.toggleLivesMode();
                    // Re-running the layout rebuilds this button so its label shows the new lives
                    // mode.
                    m_232761_();
                }).m_252987_(centerX + 150 - 140, topY, 140, 18).m_253136_();
        livesToggle.m_257544_(Tooltip.m_257550_(Component.m_237115_("lwranked.coop.lives.tooltip")));
        m_142416_(livesToggle);

        topY += 25;
        int listStartY = topY;
        // Example: listStartY is 105 (50 + 30 + 25) and a screen height of 480 gives 325 pixels,
        // so maxVisible is 325 / 28 = 11 rows; the 50 pixels left at the bottom hold the back
        // button at height - 30.
        int listHeight = f_96544_ - listStartY - 50;
        int maxVisible = listHeight / ENTRY_HEIGHT;

        if (showingRequests) {
            // Only indices scrollOffset through min(size, scrollOffset + maxVisible) - 1 get
            // buttons; with 15 entries, offset 4 and 11 visible, indices 4 to 14 land at
            // listStartY + 0 to 10 rows of 28.
            for (int i = scrollOffset; i < Math.min(requests.size(), scrollOffset + maxVisible); i++) {
                FriendManager.FriendRequestInfo request = requests.get(i);
                int y = listStartY + (i - scrollOffset) * ENTRY_HEIGHT;
                addRequestEntry(request, centerX, y);
            }
            if (requests.isEmpty()) {
                // Handle empty state in m_88315_
            }
        } else {
            List<FriendManager.FriendInfo> friends = FriendManager.getFriends();
            for (int i = scrollOffset; i < Math.min(friends.size(), scrollOffset + maxVisible); i++) {
                FriendManager.FriendInfo friend = friends.get(i);
                int y = listStartY + (i - scrollOffset) * ENTRY_HEIGHT;
                addFriendEntry(friend, centerX, y);
            }
        }

        // Back button at bottom
        m_142416_(createBackToMainButton(f_96544_ - 30));
    }

    private void addFriendEntry(FriendManager.FriendInfo friend, int centerX, int y) {
        // Buttons sit relative to startX + 300: duel at startX + 150 (40 wide), coop at startX +
        // 195 (45 wide) and remove at startX + 280 (18 wide), to the right of the name at startX +
        // 12 and the status text at startX + 80.
        int startX = centerX - 150;

        // Duel + coop invite actions — only for friends that are online.
        // Other friends get no invite buttons.
        if (friend.status() == FriendManager.OnlineStatus.ONLINE) {
            m_142416_(Button.m_253074_(Component.m_237115_("lwranked.friend.duel"), button -> {
                FriendManager.inviteToDuel(friend.id(), "EXTENDED");
                showFeedback(friend.name());
            }).m_252987_(startX + LIST_WIDTH - BUTTON_WIDTH * 3, y, SMALL_BUTTON_WIDTH, 18).m_253136_());

            // Coop invite is always sent; when not currently in a coop session the
            // deferred-start notice is shown instead of the plain sent message.
            m_142416_(Button.m_253074_(Component.m_237115_("lwranked.friend.coop"), button -> {
                // Session state is read before the invite call, so the notice chosen reflects the
                // state at the moment of the click.
                boolean deferred = !CoopManager.isInCoopSession();
                FriendManager.inviteToCoop(friend.id(), "EXTENDED");
                if (deferred) showDeferredFeedback(friend.name());
                else showFeedback(friend.name());
            }).m_252987_(startX + LIST_WIDTH - BUTTON_WIDTH * 2 - 5, y, BUTTON_WIDTH - 5, 18).m_253136_());
        }

        // Remove friend
        m_142416_(Button.m_253074_(Component.m_237113_("X"), button -> {
            // This lambda itself does not re-run the layout, so the row's buttons remain until
            // something else calls m_232761_.
            FriendManager.removeFriend(friend.id());
        }).m_252987_(startX + LIST_WIDTH - 20, y, 18, 18).m_253136_());
    }

    private void addRequestEntry(FriendManager.FriendRequestInfo request, int centerX, int y) {
        // Accept lands at startX + 190 and decline at startX + 245, each 50 wide, to the right of
        // the sender name and ELO that renderRequestEntry draws at startX.
        int startX = centerX - 150;

        // Accept
        m_142416_(Button.m_253074_(Component.m_237115_("lwranked.friend.accept"), button -> {
            FriendManager.acceptFriendRequest(request.id());
        }).m_252987_(startX + LIST_WIDTH - BUTTON_WIDTH * 2 - 10, y, BUTTON_WIDTH, 18).m_253136_());

        // Decline
        m_142416_(Button.m_253074_(Component.m_237115_("lwranked.friend.decline"), button -> {
            FriendManager.declineFriendRequest(request.id());
        }).m_252987_(startX + LIST_WIDTH - BUTTON_WIDTH - 5, y, BUTTON_WIDTH, 18).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The gradient background from LWRScreenBase is drawn first, so everything after it paints
        // on top.
        m_280273_(guiGraphics);

        int centerX = f_96543_ / 2;

        // Title
        guiGraphics.m_280653_(this.f_96547_, Component.m_237115_("lwranked.friend.title"), centerX, 20, 0xFFFFFF);

        // Friend count
        int friendCount = FriendManager.getFriendCount();
        guiGraphics.m_280653_(this.f_96547_,
                Component.m_237110_("lwranked.friend.count", friendCount),
                centerX, 35, 0xAAAAAA);

        // Transient send feedback (friend invite / deferred coop notice).
        if (feedback != null) {
            // Expiry is checked only while rendering; once 4000 ms have passed the field is
            // nulled, so later frames skip the check.
            if (System.currentTimeMillis() - feedbackAt < FEEDBACK_DURATION_MS) {
                // y 71 places the message between the add-friend box (50 to 70) and the toggles at
                // 80, so the box drawn afterwards does not hide it.
                guiGraphics.m_280653_(this.f_96547_, feedback, centerX, 71, ACCENT_EMERALD); // green
            } else {
                feedback = null;
            }
        }

        // List rendering is handled by buttons, just draw labels
        int listStartY = 105; // topY (50) + 55
        // listStartY is hardcoded to the layout's 50 + 30 + 25; if the layout spacing changes,
        // this value and the 105 in m_6050_ must change too, or the labels drift away from their
        // buttons.
        int listHeight = f_96544_ - listStartY - 50;
        int maxVisible = listHeight / ENTRY_HEIGHT;

        if (showingRequests) {
            // Requests are shown without a category bar — the toggle button itself
            // ("N pending requests") already labels the view.
            List<FriendManager.FriendRequestInfo> requests = FriendManager.getPendingRequests();
            // The empty-state text exists only here; m_232761_ places no rows for an empty list.
            if (requests.isEmpty()) {
                guiGraphics.m_280653_(this.f_96547_, Component.m_237115_("lwranked.friend.no_requests"),
                        centerX, listStartY + 20, 0x888888);
            } else {
                for (int i = scrollOffset; i < Math.min(requests.size(), scrollOffset + maxVisible); i++) {
                    FriendManager.FriendRequestInfo request = requests.get(i);
                    int y = listStartY + (i - scrollOffset) * ENTRY_HEIGHT;
                    renderRequestEntry(guiGraphics, request, centerX, y);
                }
            }
        } else {
            List<FriendManager.FriendInfo> friends = FriendManager.getFriends();
            if (friends.isEmpty()) {
                guiGraphics.m_280653_(this.f_96547_, Component.m_237115_("lwranked.friend.no_friends"),
                        centerX, listStartY + 20, 0x888888);
            } else {
                for (int i = scrollOffset; i < Math.min(friends.size(), scrollOffset + maxVisible); i++) {
                    FriendManager.FriendInfo friend = friends.get(i);
                    int y = listStartY + (i - scrollOffset) * ENTRY_HEIGHT;
                    renderFriendEntry(guiGraphics, friend, centerX, y);
                }
            }
        }

        // Called last so the row buttons and other widgets paint over the labels and background.
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    /** Feedback shown after inviting an online friend. */
    private void showFeedback(String friendName) {
        // Overwrites any earlier message and restarts the four-second window, so a second click
        // replaces the first notice.
        feedback = Component.m_237110_("lwranked.friend.invite_sent", friendName);
        feedbackAt = System.currentTimeMillis();
    }

    /** Notice shown when a coop invite is sent with a deferred start. */
    private void showDeferredFeedback(String friendName) {
        feedback = Component.m_237110_("lwranked.friend.invite_deferred", friendName);
        feedbackAt = System.currentTimeMillis();
    }

    private void renderFriendEntry(GuiGraphics guiGraphics, FriendManager.FriendInfo friend, int centerX, int y) {
        int startX = centerX - 150;

        // Status indicator (colored dot)
        int statusColor = switch (friend.status()) {
            // The switch expression has no default branch, so it must cover each OnlineStatus
            // constant; the same holds for the status-text switch below.
            case ONLINE -> 0xFF55FF55;
            case IN_QUEUE -> 0xFFFFFF55;
            case IN_MATCH -> 0xFFFF5555;
            case OFFLINE -> 0xFF555555;
        };
        // Draws an 8x8 square at y + 4 to y + 12; statusColor is reused for the status text so the
        // dot and the text match.
        guiGraphics.m_280509_(startX, y + 4, startX + 8, y + 12, statusColor);

        // Friend name
        guiGraphics.m_280488_(this.f_96547_, friend.name(), startX + 12, y + 2, 0xFFFFFF);

        // ELO
        guiGraphics.m_280430_(this.f_96547_,
                Component.m_237110_("lwranked.friend.elo", friend.elo()),
                startX + 12, y + 12, 0x888888);

        // Status text
        String statusText = switch (friend.status()) {
            case ONLINE -> Component.m_237115_("lwranked.friend.online").getString();
            case IN_QUEUE -> Component.m_237115_("lwranked.friend.in_queue").getString();
            case IN_MATCH -> Component.m_237115_("lwranked.friend.in_match").getString();
            case OFFLINE -> Component.m_237115_("lwranked.friend.offline").getString();
        };
        guiGraphics.m_280488_(this.f_96547_, statusText, startX + 80, y + 7, statusColor);
    }

    private void renderRequestEntry(GuiGraphics guiGraphics, FriendManager.FriendRequestInfo request, int centerX, int y) {
        int startX = centerX - 150;

        // Request rows draw only the sender name and ELO at startX; the buttons from
        // addRequestEntry fill the right side.
        guiGraphics.m_280488_(this.f_96547_, request.senderName(), startX, y + 2, 0xFFFFFF);
        guiGraphics.m_280430_(this.f_96547_,
                Component.m_237110_("lwranked.friend.elo", request.senderElo()),
                startX, y + 12, 0x888888);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int itemCount;
        if (showingRequests) {
            itemCount = FriendManager.getPendingRequests().size();
        } else {
            itemCount = FriendManager.getFriends().size();
        }
        // Uses the same 105 and 50 as the layout. Example: with 15 items and 11 visible rows,
        // scrollOffset can rise to 4, and with 11 or fewer items scrolling down never starts.
        int listHeight = f_96544_ - 105 - 50;
        int maxVisible = listHeight / ENTRY_HEIGHT;
        // Each event moves the offset by one row regardless of the size of delta, and every change
        // re-runs the layout so the buttons follow.
        if (delta > 0 && scrollOffset > 0) {
            scrollOffset--;
            m_232761_();
        } else if (delta < 0 && scrollOffset < itemCount - maxVisible) {
            scrollOffset++;
            m_232761_();
        }
        // Returns true even when the offset is already at a limit and nothing moved.
        return true;
    }

    @Override
    public void m_7861_() {
        super.m_7861_();
        // Drops the rebuild hook registered in m_7856_, so FriendManager no longer calls back into
        // this screen.
        FriendManager.setOnFriendListUpdated(null);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
