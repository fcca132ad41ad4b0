/*
 * Edits the pause menu after its own init has finished. Three TAIL injectors each check their own
 * state and then change the screen's widget list. In managed worlds the share-to-LAN button is
 * removed. In coop sessions a friends button is added, and during a ranked match with current
 * match data a report button is added. Extending Screen gives the injectors direct use of
 * inherited widget methods and of the screen height.
 */
package com.valranix.ranked.mixin;

import com.valranix.ranked.client.screen.FriendListScreen;
import com.valranix.ranked.friend.CoopManager;
import com.valranix.ranked.match.MatchData;
import com.valranix.ranked.match.MatchStateMachine;
import com.valranix.ranked.match.ReportScreen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Removes "Open to LAN" in managed worlds, adds a friends button in coop
 * sessions and in-match report access.
 *
 * <p>The LAN button is found by its translation key rather than its type.
 */
@Mixin(PauseScreen.class)
public abstract class MixinPauseScreen extends Screen {

	/**
	 * Translation key of the share-to-LAN button label. Matching on it finds the button wherever
	 * init placed it.
	 */
	private static final String SHARE_TO_LAN_KEY = "menu.shareToLan";

	/**
	 * Needed because Screen has no no-argument constructor; it exists so the class compiles as a
	 * Screen subclass.
	 */
	protected MixinPauseScreen(Component title) {
		super(title);
	}

	@Inject(method = "init", at = @At("TAIL"))
	private void lwranked$removeShareToLan(CallbackInfo ci) {
		if (!MatchStateMachine.isInManagedWorld()) return;

		// Matches are collected first and removed afterwards, because removing from the children
		// list while iterating it could throw a ConcurrentModificationException.
		List<GuiEventListener> doomed = new ArrayList<>();
		for (GuiEventListener child : this.m_6702_()) {
			// Only Buttons are checked, and only those whose label carries the key are removed.
			if (child instanceof Button button && isShareToLan(button.m_6035_())) {
				doomed.add(child);
			}
		}
		for (GuiEventListener button : doomed) {
			this.m_169411_(button);
		}
	}

	/**
	 * Returns true only when the label is translatable content with exactly that key. Literal
	 * text, or a translatable label with another key, returns false.
	 */
	private static boolean isShareToLan(Component message) {
		return message.m_214077_() instanceof TranslatableContents contents
				&& SHARE_TO_LAN_KEY.equals(contents.m_237508_());
	}

	@Inject(method = "init", at = @At("TAIL"))
	private void lwranked$addCoopFriendsButton(CallbackInfo ci) {
		if (!CoopManager.isInCoopSession()) return;

		int buttonWidth = 100;
		int buttonHeight = 20;
		int x = 10;
		// Places the button 10 pixels above the bottom edge. For example, with a height of 240 the
		// top is at 240 - 20 - 10 = 210.
		int y = (this.f_96544_ - buttonHeight - 10);

		Button friendsButton = Button.m_253074_(
						Component.m_237115_("lwranked.friend.title"),
						button -> Minecraft.m_91087_().m_91152_(new FriendListScreen()))
				.m_252987_(x, y, buttonWidth, buttonHeight)
				.m_253136_();

		this.m_142416_(friendsButton);
	}

	@Inject(method = "init", at = @At("TAIL"))
	private void lwranked$addReportButton(CallbackInfo ci) {
		// Adds a report button only during a ranked match.
		if (!MatchStateMachine.isInRankedMatch()) return;

		MatchData matchData = MatchStateMachine.getCurrentMatch();
		// A ranked match with no current match data adds no button.
		if (matchData == null) return;

		int buttonWidth = 100;
		int buttonHeight = 20;
		int x = 10;
		int y = (this.f_96544_ - buttonHeight - 10);

		Button reportButton = Button.m_253074_(
						Component.m_237115_("lwranked.report.button"),
						button -> {
							// Passes this pause screen as the report screen's parent. The match id
							// comes from the data captured when the menu was built, not when the
							// button is clicked.
							Minecraft.m_91087_().m_91152_(new ReportScreen(this, matchData.getMatchId()));
						})
				.m_252987_(x, y, buttonWidth, buttonHeight)
				.m_253136_();

		this.m_142416_(reportButton);
	}
}
