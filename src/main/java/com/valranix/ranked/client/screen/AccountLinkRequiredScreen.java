/*
 * Prompts the user to link their game account to the web account, offering a link button and a
 * back button. The link button runs openLinkFlow, which checks the NetworkManager connection and
 * then authentication, shows a red status line on failure, and otherwise asks WebLinkManager for a
 * code and switches to WebLinkScreen. Both the back button and m_7379_ return to whatever screen
 * parentSupplier yields at that moment. When m_7861_ runs, AccountState is cleared and then
 * refreshed, so the link status is fetched again.
 */
package com.valranix.ranked.client.screen;

import com.valranix.ranked.network.AccountState;
import com.valranix.ranked.network.NetworkManager;
import com.valranix.ranked.network.WebLinkManager;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Screen affichée quand l'utilisateur n'a pas encore lié son compte MC au
 * compte web.
 *
 * Le bouton [Lier mon compte web] demande un code de liaison et ouvre
 * l'écran de liaison.
 */
public class AccountLinkRequiredScreen extends LWRScreenBase {

	private static final int PANEL_MAX_WIDTH = 320;

	private final Supplier<Screen> parentSupplier;
	@Nullable
	private Component statusMessage = null;

	public AccountLinkRequiredScreen(Supplier<Screen> parentSupplier) {
		super(Component.m_237115_("lwranked.link_required.title"));
		this.parentSupplier = parentSupplier;
	}

	private int panelWidth() {
		// Keeps a 20-pixel margin on each side when space is narrow; with f_96543_ of 300 this
		// gives min(320, 260) = 260.
		return Math.min(PANEL_MAX_WIDTH, f_96543_ - 40);
	}

	private static final int CONTENT_HEIGHT = 130;

	private int top() {
		// Centers the 130-pixel content block vertically but never starts above y = 10; with
		// f_96544_ of 200 the top is (200 - 130) / 2 = 35.
		return Math.max(10, (f_96544_ - CONTENT_HEIGHT) / 2);
	}

	@Override
	protected void m_7856_() {
		super.m_7856_();

		int w = panelWidth();
		int x = centerX(w);
		int top = top();
		// The buttons start under the amber panel, which spans top + 22 to top + 72; the back
		// button ends at top + 130, which equals CONTENT_HEIGHT.
		int primaryY = top + 82;

		m_142416_(LWRButton.primary(x, primaryY, w, 22,
				Component.m_237115_("lwranked.button.link_web"),
				ACCENT_EMERALD, button -> openLinkFlow()));

		m_142416_(LWRButton.secondary(x, primaryY + 28, w, 20,
				Component.m_237115_("lwranked.button.back"),
				TEXT_MUTED, button -> {
					if (f_96541_ != null) {
						f_96541_.m_91152_(parentSupplier.get());
					}
				}));
	}

	private void openLinkFlow() {
		// Connection is checked before authentication, so an offline client sees not_connected;
		// the message stays until another click replaces it or the screen changes.
		if (!NetworkManager.isConnected()) {
			statusMessage = Component.m_237115_("lwranked.error.not_connected");
			return;
		}
		if (!NetworkManager.isAuthenticated()) {
			statusMessage = Component.m_237115_("lwranked.error.not_authenticated");
			return;
		}
		WebLinkManager.requestCode();
		if (f_96541_ != null) f_96541_.m_91152_(new WebLinkScreen());
	}

	@Override
	public void m_7379_() {
		if (f_96541_ != null) {
			f_96541_.m_91152_(parentSupplier.get());
		}
	}

	@Override
	public void m_7861_() {
		super.m_7861_();
		AccountState.clear();
		AccountState.refresh();
	}

	@Override
	public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		m_280273_(g);

		int w = panelWidth();
		int x = centerX(w);
		int cx = f_96543_ / 2;
		int top = top();

		drawScaledCentered(g, Component.m_237115_("lwranked.link_required.title").getString(),
				cx, top, 1.5f, ACCENT_AMBER);

		int panelY = top + 22;
		drawAccentPanel(g, x, panelY, w, 50, ACCENT_AMBER);

		int lineY = panelY + 10;
		// Reads the keys line1 to line3, spaced 11 pixels apart inside the 50-pixel panel; only
		// the third line uses TEXT_PRIMARY.
		for (int i = 1; i <= 3; i++) {
			g.m_280653_(f_96547_, Component.m_237115_("lwranked.link_required.line" + i),
					cx + 1, lineY, i == 3 ? TEXT_PRIMARY : TEXT_MUTED);
			lineY += 11;
		}

		if (statusMessage != null) {
			// Drawn 6 pixels below the content block, so it sits just under the back button.
			g.m_280653_(f_96547_, statusMessage, cx, top + CONTENT_HEIGHT + 6, ACCENT_RED);
		}

		// Called last, so the buttons are drawn on top of the panel and text.
		super.m_88315_(g, mouseX, mouseY, partialTick);
	}
}
