/*
 * Draws a tournament bracket from TournamentClientState and lets the user scroll through it round
 * by round and open a running match. On each frame, m_88315_ recalculates the scroll limit. Then
 * renderBracket groups the nodes by round and lays each round out as a column, and renderMatch
 * draws two slots plus either a ruling badge or a watch button. The watch button rectangles are
 * stored in watchButtons while drawing and read by m_6375_ on click, so hit testing follows the
 * last frame drawn. m_86600_ counts down ticks and periodically fetches the tournament over REST,
 * passing valid responses to TournamentClientState for the next frame to draw.
 */
package com.valranix.ranked.client.screen;

import com.valranix.ranked.network.RestClient;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Tournament bracket visualization screen.
 * 
 * Displays a tournament bracket with:
 * - Rounds laid out left to right
 * - Player names for each match
 * - Winner highlighting (green) vs loser (red)
 * - Pending matches displayed differently from completed ones
 * - Horizontal scrolling for larger brackets
 * - Auto-refresh every 5 seconds via REST call
 */
public class BracketScreen extends LWRScreenBase {

	// ===== Colors =====
	private static final int COLOR_SLOT_BG = 0xFF2A2A3E;
	private static final int COLOR_SLOT_BORDER = 0xFF4A4A5E;
	private static final int COLOR_WINNER = 0xFF55FF55;
	private static final int COLOR_LOSER = 0xFFFF5555;
	private static final int COLOR_PENDING = 0xFFAAAAAA;
	private static final int COLOR_WATCH = 0xFF55FFFF;

	// ===== Layout =====
	private static final int SLOT_WIDTH = 100;
	private static final int SLOT_HEIGHT = 20;
	/**
	 * Two 20-pixel slots plus a 4-pixel gap, which gives 44 pixels per match.
	 */
	private static final int MATCH_HEIGHT = SLOT_HEIGHT * 2 + 4;
	/**
	 * Columns are 140 pixels apart while slots are 100 wide, leaving 40 pixels for the status
	 * line, watch button and connector.
	 */
	private static final int ROUND_WIDTH = 140;
	private static final int VERTICAL_SPACING = 30;
	private static final int WATCH_BTN_SIZE = 16;
	private static final int REFRESH_PERIOD_TICKS = 100; // 5s at 20 tps

	private static final int FIRST_ROUND = 1;

	private final String tournamentId;
	private final Screen parentScreen;
	/**
	 * Counts whole rounds, not pixels; each step shifts the bracket by ROUND_WIDTH.
	 */
	private int scrollOffset = 0;
	private int maxScrollOffset = 0;
	/**
	 * Starts full, so the first REST fetch happens only when the countdown runs out, not when the
	 * screen opens.
	 */
	private int refreshCountdown = REFRESH_PERIOD_TICKS;

	/**
	 * Rebuilt on each drawn frame and read by m_6375_, so clicks only hit buttons drawn in the
	 * last frame.
	 */
	private final List<WatchButtonHitArea> watchButtons = new ArrayList<>();

	public BracketScreen(String tournamentId, Screen parentScreen) {
		super(Component.m_237115_("lwranked.tournament.bracket_title"));
		this.tournamentId = tournamentId;
		this.parentScreen = parentScreen;
	}

	@Override
	protected void m_7856_() {
		super.m_7856_();

		// Navigation arrows for scrolling
		m_142416_(Button.m_253074_(Component.m_237113_("<"), button -> {
			// Both arrows clamp scrollOffset to 0..maxScrollOffset, the same bounds the wheel and
			// the arrow keys use.
			if (scrollOffset > 0) scrollOffset--;
		}).m_252987_(10, f_96544_ / 2 - 10, 20, 20).m_253136_());

		m_142416_(Button.m_253074_(Component.m_237113_(">"), button -> {
			if (scrollOffset < maxScrollOffset) scrollOffset++;
		}).m_252987_(f_96543_ - 30, f_96544_ / 2 - 10, 20, 20).m_253136_());

		// Back button
		m_142416_(createBackButton(f_96544_ - 30, parentScreen));

		// Calculate max scroll based on bracket width
		calculateMaxScroll();
	}

	@Override
	public void m_86600_() {
		super.m_86600_();
		// Starting from 100, the countdown reaches 0 after 100 calls; the request goes out on the
		// next call, and the counter then resets.
		if (refreshCountdown > 0) {
			refreshCountdown--;
			return;
		}
		refreshCountdown = REFRESH_PERIOD_TICKS;
		// The callback runs on the client thread. Responses that are not objects, or that carry an
		// error key, are ignored, and the previous bracket state stays in place.
		RestClient.thenOnClientThread(
				RestClient.get("/tournaments/" + tournamentId),
				response -> {
					if (response.isJsonObject() && !response.getAsJsonObject().has("error")) {
						TournamentClientState.updateFromRestResponse(response.getAsJsonObject());
					}
				});
	}

	private void calculateMaxScroll() {
		List<TournamentClientState.BracketNode> nodes = TournamentClientState.getBracketNodes();
		if (nodes.isEmpty()) {
			maxScrollOffset = 0;
			return;
		}
		
		int maxRound = nodes.stream().mapToInt(n -> n.round).max().orElse(1);
		int minRound = nodes.stream().mapToInt(n -> n.round).min().orElse(1);
		int totalWidth = (maxRound - minRound + 1) * ROUND_WIDTH;
		// Subtracts 80 pixels to exclude the strips near both edges where the arrow buttons sit.
		int visibleWidth = f_96543_ - 80;
		
		// Example: rounds 1 to 4 give 560. With a visible width of 400, 160 / 140 rounded up = 2 steps.
		maxScrollOffset = Math.max(0, (totalWidth - visibleWidth + ROUND_WIDTH - 1) / ROUND_WIDTH);
		
		// Ensure scroll offset is valid
		if (scrollOffset > maxScrollOffset) {
			// Keeps the offset in range when the bracket shrinks or the width grows between calls.
			scrollOffset = maxScrollOffset;
		}
	}

	@Override
	public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
		m_280273_(guiGraphics);


		int centerX = f_96543_ / 2;

		// Title
		guiGraphics.m_280653_(f_96547_, Component.m_237115_("lwranked.tournament.bracket_title"),
				centerX, 10, 0xFFFFFFFF);

		// Recomputed on every frame because a REST refresh can change the number of rounds after
		// m_7856_ ran.
		calculateMaxScroll();

		// Get bracket data
		List<TournamentClientState.BracketNode> nodes = TournamentClientState.getBracketNodes();
		if (nodes.isEmpty()) {
			// Clears the hit areas so that watch buttons from an earlier frame cannot be clicked
			// over an empty bracket.
			watchButtons.clear();
			guiGraphics.m_280653_(f_96547_,
					Component.m_237115_("lwranked.tournament.no_bracket"),
					centerX, f_96544_ / 2, 0xFFAAAAAA);
		} else {
			renderBracket(guiGraphics, nodes);
		}

		// Render widgets
		super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
	}

	private void renderBracket(GuiGraphics guiGraphics, List<TournamentClientState.BracketNode> nodes) {
		watchButtons.clear();
		
		// Group nodes by round
		Map<Integer, List<TournamentClientState.BracketNode>> nodesByRound = nodes.stream()
				.collect(Collectors.groupingBy(n -> n.round));

		if (nodesByRound.isEmpty()) return;

		int maxRound = nodesByRound.keySet().stream().max(Integer::compareTo).orElse(1);
		int minRound = nodesByRound.keySet().stream().min(Integer::compareTo).orElse(1);

		// Calculate starting X position with scroll offset
		int startX = 50 - scrollOffset * ROUND_WIDTH;
		int contentTop = 40;
		int availableHeight = f_96544_ - 100;

		// Render each round
		for (int round = minRound; round <= maxRound; round++) {
			List<TournamentClientState.BracketNode> roundNodes = 
					nodesByRound.getOrDefault(round, new ArrayList<>());

			if (roundNodes.isEmpty()) continue;

			// Sort by position within round
			roundNodes.sort(Comparator.comparingInt(n -> n.position));

			int roundX = startX + (round - minRound) * ROUND_WIDTH;

			// Only render if visible on screen
			if (roundX + SLOT_WIDTH < 0 || roundX > f_96543_) continue;

			// Round label
			Component roundLabel = Component.m_237110_("lwranked.tournament.round_label", round);
			guiGraphics.m_280653_(f_96547_, roundLabel, roundX + SLOT_WIDTH / 2, contentTop - 15, 0xFFAAAAAA);

			// Render matches in this round
			int matchCount = roundNodes.size();
			// For 4 matches this is 4 * 44 + 3 * 30 = 266 pixels, centered in f_96544_ - 100; if
			// it exceeds that height, startY moves above contentTop.
			int totalMatchHeight = matchCount * MATCH_HEIGHT + (matchCount - 1) * VERTICAL_SPACING;
			int startY = contentTop + (availableHeight - totalMatchHeight) / 2;

			for (int i = 0; i < roundNodes.size(); i++) {
				TournamentClientState.BracketNode node = roundNodes.get(i);
				int matchY = startY + i * (MATCH_HEIGHT + VERTICAL_SPACING);
				renderMatch(guiGraphics, node, roundX, matchY);

				// Draw connector line to next round (using 2px lines for thicker appearance)
				if (round < maxRound) {
					// Both ends share the same y, so drawConnector draws one straight 2-pixel line
					// from the slot edge to the next column without bending toward the later
					// match.
					drawConnector(guiGraphics, roundX + SLOT_WIDTH, matchY + SLOT_HEIGHT + 2,
							roundX + ROUND_WIDTH, matchY + SLOT_HEIGHT + 2);
				}
			}
		}
	}

	private void renderMatch(GuiGraphics guiGraphics, TournamentClientState.BracketNode node,
	                         int x, int y) {
		// Player 1 slot
		renderSlot(guiGraphics, node.playerUuid1, node.isPlayer1Winner(), node.hasWinner(),
				x, y);

		// Player 2 slot
		renderSlot(guiGraphics, node.playerUuid2, node.isPlayer2Winner(), node.hasWinner(),
				x, y + SLOT_HEIGHT + 4);

		// Match status indicator (vertical line on the right side of the match)
		int lineX = x + SLOT_WIDTH + 5;
		guiGraphics.m_280509_(lineX, y + SLOT_HEIGHT / 2, lineX + 2,
				y + MATCH_HEIGHT - SLOT_HEIGHT / 2, COLOR_SLOT_BORDER);
		// Awaiting ruling badge takes precedence over the watch button
		if (node.isAwaitingRuling()) {
			guiGraphics.m_280430_(f_96547_, Component.m_237115_("lwranked.bracket.awaiting_ruling"),
					x + SLOT_WIDTH + 10, y + SLOT_HEIGHT - 2,
					ACCENT_AMBER);
			return;
		}
		// Watch button (if match in progress)
		if (node.matchId != null && !node.matchId.isEmpty() && !node.hasWinner()) {
			int btnX = x + SLOT_WIDTH + 10;
			int btnY = y + MATCH_HEIGHT / 2 - WATCH_BTN_SIZE / 2;
			// Records the same square that renderWatchButton draws, in screen coordinates, for
			// click testing.
			watchButtons.add(new WatchButtonHitArea(btnX, btnY, WATCH_BTN_SIZE, WATCH_BTN_SIZE, node.matchId));
			renderWatchButton(guiGraphics, btnX, btnY);
		}
	}

	private void renderWatchButton(GuiGraphics guiGraphics, int x, int y) {
		// Fills the square, then draws four 1-pixel edges in COLOR_WATCH and a glyph centered near
		// the top.
		guiGraphics.m_280509_(x, y, x + WATCH_BTN_SIZE, y + WATCH_BTN_SIZE, COLOR_SLOT_BG);
		guiGraphics.m_280509_(x, y, x + WATCH_BTN_SIZE, y + 1, COLOR_WATCH);
		guiGraphics.m_280509_(x, y + WATCH_BTN_SIZE - 1, x + WATCH_BTN_SIZE, y + WATCH_BTN_SIZE, COLOR_WATCH);
		guiGraphics.m_280509_(x, y, x + 1, y + WATCH_BTN_SIZE, COLOR_WATCH);
		guiGraphics.m_280509_(x + WATCH_BTN_SIZE - 1, y, x + WATCH_BTN_SIZE, y + WATCH_BTN_SIZE, COLOR_WATCH);
		guiGraphics.m_280137_(f_96547_, "\u25B6", x + WATCH_BTN_SIZE / 2, y + 4, COLOR_WATCH);
	}

	private static class WatchButtonHitArea {
		final int x, y, w, h;
		final String matchId;

		WatchButtonHitArea(int x, int y, int w, int h, String matchId) {
			this.x = x; this.y = y; this.w = w; this.h = h; this.matchId = matchId;
		}
	}

	private void renderSlot(GuiGraphics guiGraphics, @Nullable String playerUuid,
	                        boolean isWinner, boolean matchDecided, int x, int y) {
		// Slot background
		guiGraphics.m_280509_(x, y, x + SLOT_WIDTH, y + SLOT_HEIGHT, COLOR_SLOT_BG);

		// Border
		guiGraphics.m_280509_(x, y, x + SLOT_WIDTH, y + 1, COLOR_SLOT_BORDER);
		guiGraphics.m_280509_(x, y + SLOT_HEIGHT - 1, x + SLOT_WIDTH, y + SLOT_HEIGHT, COLOR_SLOT_BORDER);
		guiGraphics.m_280509_(x, y, x + 1, y + SLOT_HEIGHT, COLOR_SLOT_BORDER);
		guiGraphics.m_280509_(x + SLOT_WIDTH - 1, y, x + SLOT_WIDTH, y + SLOT_HEIGHT, COLOR_SLOT_BORDER);

		// Player name
		String displayName;
		int textColor;

		// A null or empty uuid shows "---" in COLOR_PENDING; winner and loser colours apply only
		// once the match is decided, and white is used before that.
		if (playerUuid != null && !playerUuid.isEmpty()) {
			displayName = TournamentClientState.getPlayerName(playerUuid);
			// Determine color based on match state
			if (matchDecided) {
				textColor = isWinner ? COLOR_WINNER : COLOR_LOSER;
			} else {
				textColor = 0xFFFFFFFF;
			}
		} else {
			displayName = "---";
			textColor = COLOR_PENDING;
		}

		// Truncate name if too long
		int maxWidth = SLOT_WIDTH - 10;
		// Removes one character at a time until the name fits in 90 pixels, but never cuts below 3
		// characters, so a short but wide name can still overflow.
		while (f_96547_.m_92895_(displayName) > maxWidth && displayName.length() > 3) {
			displayName = displayName.substring(0, displayName.length() - 1);
		}
		// Appends "..." only if it still fits and the name was actually shortened, judged against
		// the full player name length; for a null uuid the bound is 3, which "---" never falls
		// below.
		if (f_96547_.m_92895_(displayName + "...") <= maxWidth && displayName.length() < (playerUuid != null ? TournamentClientState.getPlayerName(playerUuid).length() : 3)) {
			displayName = displayName + "...";
		}

		guiGraphics.m_280488_(f_96547_, displayName, x + 5, y + (SLOT_HEIGHT - 8) / 2, textColor);

		// Winner indicator (small bar on the right edge)
		if (isWinner) {
			guiGraphics.m_280509_(x + SLOT_WIDTH - 8, y + 2,
					x + SLOT_WIDTH - 2, y + SLOT_HEIGHT - 2, COLOR_WINNER);
		}
	}

	private void drawConnector(GuiGraphics guiGraphics, int x1, int y1, int x2, int y2) {
		// Simple horizontal line connector (2px thick for better visibility)
		int midX = (x1 + x2) / 2;

		// Horizontal segment from match to middle
		guiGraphics.m_280509_(x1, y1, midX, y1 + 2, COLOR_SLOT_BORDER);

		// Vertical segment between the two heights
		int minY = Math.min(y1, y2);
		int maxY = Math.max(y1, y2);
		// Runs to maxY + 2 so the vertical segment overlaps both 2-pixel horizontal segments; when
		// y1 equals y2 it is just a 2 by 2 square.
		guiGraphics.m_280509_(midX, minY, midX + 2, maxY + 2, COLOR_SLOT_BORDER);

		// Horizontal segment from middle to destination
		guiGraphics.m_280509_(midX, y2, x2, y2 + 2, COLOR_SLOT_BORDER);
	}

	// ===== Scrolling support =====

	@Override
	public boolean m_6050_(double mouseX, double mouseY, double delta) {
		// A positive delta moves toward earlier rounds and a negative one toward later rounds; at
		// either limit the event passes to the superclass.
		if (delta > 0 && scrollOffset > 0) {
			scrollOffset--;
			return true;
		} else if (delta < 0 && scrollOffset < maxScrollOffset) {
			scrollOffset++;
			return true;
		}
		return super.m_6050_(mouseX, mouseY, delta);
	}

	@Override
	public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
		// At a limit the key is not consumed and falls through to the superclass.
		if (keyCode == GLFW.GLFW_KEY_LEFT) { // Left arrow key
			if (scrollOffset > 0) {
				scrollOffset--;
				return true;
			}
		} else if (keyCode == GLFW.GLFW_KEY_RIGHT) { // Right arrow key
			if (scrollOffset < maxScrollOffset) {
				scrollOffset++;
				return true;
			}
		}
		return super.m_7933_(keyCode, scanCode, modifiers);
	}

	@Override
	public boolean m_6375_(double mouseX, double mouseY, int button) {
		// The bounds are inclusive on all sides, so the far edge pixel still counts, and the first
		// matching area in draw order wins.
		if (button == 0) { // Left click
			for (WatchButtonHitArea hitArea : watchButtons) {
				if (mouseX >= hitArea.x && mouseX <= hitArea.x + hitArea.w &&
						mouseY >= hitArea.y && mouseY <= hitArea.y + hitArea.h) {
					// Open SpectatorDashboardScreen when clicked
					if (f_96541_ != null) {
						// Opens the dashboard for that match with this screen passed along; the
						// click is consumed even when f_96541_ is null.
						f_96541_.m_91152_(new SpectatorDashboardScreen(hitArea.matchId, this, true));
					}
					return true;
				}
			}
		}
		return super.m_6375_(mouseX, mouseY, button);
	}
}
