/*
 * Asks the player to confirm before joining a live-spectate tournament, with the notice shown as
 * wrapped, scrollable text in a centred panel. m_7856_ wraps the tournament line and the four body
 * texts to the panel width, sizes the panel to fit the screen and derives how many lines are
 * visible. Rendering and the scroll wheel then work from those cached values. Confirm runs
 * onConfirm and shows an error when it returns false, while cancel and m_7379_ both switch to the
 * screen built by onCancel.
 */
package com.valranix.ranked.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * Confirmation shown before joining a live-spectate tournament.
 */
public class TournamentLiveSpectateNoticeScreen extends LWRScreenBase {
    private static final int MAX_PANEL_WIDTH = 400;
    private static final int LINE_HEIGHT = 11;
    private static final int BUTTON_HEIGHT = 20;
    private static final int TITLE_HEIGHT = 22;
    private static final int STATUS_HEIGHT = 11;
    /**
     * Each key's paragraph is wrapped separately and followed by a blank line.
     */
    private static final String[] BODY_KEYS = {
            "lwranked.tournament.live_notice.main",
            "lwranked.tournament.live_notice.seen",
            "lwranked.tournament.live_notice.scope",
            "lwranked.tournament.live_notice.binding",
    };

    private final String tournamentName;
    /**
     * A false result makes this screen show the not-authenticated status.
     */
    private final BooleanSupplier onConfirm;
    private final Supplier<Screen> onCancel;
    @Nullable private Component status = null;

    // Body text is wrapped once in init and scrolls when it doesn't fit
    // inside the panel.
    private final List<FormattedCharSequence> body = new ArrayList<>();
    private int panelX, panelY, panelWidth, panelHeight, padding;
    private int bodyTop, visibleLines, statusY;
    /**
     * Index of the first visible body line; kept across runs of m_7856_ and re-clamped there.
     */
    private int scroll = 0;

    public TournamentLiveSpectateNoticeScreen(String tournamentName, BooleanSupplier onConfirm, Supplier<Screen> onCancel) {
        super(Component.m_237115_("lwranked.tournament.live_notice.title"));
        this.tournamentName = tournamentName;
        this.onConfirm = onConfirm;
        this.onCancel = onCancel;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        padding = f_96544_ < 220 ? 8 : 16;
        panelWidth = Math.min(MAX_PANEL_WIDTH, f_96543_ - 20);
        panelX = (f_96543_ - panelWidth) / 2;

        int textWidth = panelWidth - padding * 2;
        // Cleared first because m_7856_ can run more than once and would otherwise append the text
        // again.
        body.clear();
        body.addAll(f_96547_.m_92923_(
                Component.m_237110_("lwranked.tournament.live_notice.tournament", tournamentName), textWidth));
        body.add(FormattedCharSequence.f_13691_);
        for (String key : BODY_KEYS) {
            body.addAll(f_96547_.m_92923_(Component.m_237115_(key), textWidth));
            body.add(FormattedCharSequence.f_13691_);
        }

        // Example: padding 16 and 10 body lines want 32 + 22 + 110 + 11 + 20 + 6 = 201 pixels;
        // panelHeight is capped at f_96544_ - 16.
        int wanted = padding * 2 + TITLE_HEIGHT + body.size() * LINE_HEIGHT + STATUS_HEIGHT + BUTTON_HEIGHT + 6;
        panelHeight = Math.min(wanted, f_96544_ - 16);
        panelY = (f_96544_ - panelHeight) / 2;

        int buttonY = panelY + panelHeight - padding - BUTTON_HEIGHT;
        statusY = buttonY - LINE_HEIGHT;
        bodyTop = panelY + padding + TITLE_HEIGHT;
        // Example continued: with f_96544_ 240 the panel starts at 19, the buttons at 184, the
        // status line at 173 and the body at 57, so (173 - 6 - 57) / 11 = 10 lines fit without
        // scrolling.
        visibleLines = Math.max(1, (statusY - 6 - bodyTop) / LINE_HEIGHT);
        // Keeps an earlier scroll position valid after the body or panel size changes.
        scroll = Mth.m_14045_(scroll, 0, Math.max(0, body.size() - visibleLines));

        // The two buttons share the inner width, with an 8-pixel gap between them.
        int buttonWidth = (panelWidth - padding * 2 - 8) / 2;
        int leftX = panelX + padding;
        m_142416_(LWRButton.primary(leftX, buttonY, buttonWidth, BUTTON_HEIGHT,
                Component.m_237115_("lwranked.tournament.live_notice.confirm"), ACCENT_EMERALD, b -> {
                    if (!onConfirm.getAsBoolean()) {
                        status = Component.m_237115_("lwranked.error.not_authenticated");
                    }
                }));
        m_142416_(LWRButton.secondary(leftX + buttonWidth + 8, buttonY, buttonWidth, BUTTON_HEIGHT,
                Component.m_237115_("lwranked.tournament.live_notice.cancel"), TEXT_MUTED, b -> back()));
    }

    private void back() {
        if (f_96541_ != null) {
            f_96541_.m_91152_(onCancel.get());
        }
    }

    @Override
    public void m_7379_() {
        // Routes this override to back(), so it ends on the onCancel screen just like the cancel
        // button.
        back();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);

        drawAccentPanel(g, panelX, panelY, panelWidth, panelHeight, ACCENT_AMBER);
        drawCenteredLetterSpaced(g, Component.m_237115_("lwranked.tournament.live_notice.title").getString(),
                f_96543_ / 2, panelY + padding, ACCENT_AMBER, 2);

        // Draws at most visibleLines lines from scroll onward, fewer at the end of the text.
        int shown = Math.min(visibleLines, body.size() - scroll);
        for (int i = 0; i < shown; i++) {
            g.m_280649_(f_96547_, body.get(scroll + i), panelX + padding,
                    bodyTop + i * LINE_HEIGHT, TEXT_MUTED, false);
        }
        if (status != null) {
            g.m_280653_(f_96547_, status, f_96543_ / 2, statusY, ACCENT_RED);
        }
        drawScrollbar(g);

        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    private void drawScrollbar(GuiGraphics g) {
        int hidden = body.size() - visibleLines;
        if (hidden <= 0) return;
        int trackX = panelX + panelWidth - padding / 2 - 2;
        int trackTop = bodyTop;
        int trackHeight = visibleLines * LINE_HEIGHT;
        g.m_280509_(trackX, trackTop, trackX + 2, trackTop + trackHeight, PANEL_BORDER);
        // Thumb length is the visible share of the track, at least 8 pixels. Example: 20 lines
        // with 10 visible give a 110-pixel track and a 55-pixel thumb, which at scroll 5 starts 27
        // pixels down.
        int thumbHeight = Math.max(8, trackHeight * visibleLines / body.size());
        int thumbY = trackTop + (trackHeight - thumbHeight) * scroll / hidden;
        g.m_280509_(trackX, thumbY, trackX + 2, thumbY + thumbHeight, ACCENT_AMBER);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int hidden = body.size() - visibleLines;
        if (hidden > 0) {
            scroll = Mth.m_14045_(scroll - (int) Math.signum(delta), 0, hidden);
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }
}
