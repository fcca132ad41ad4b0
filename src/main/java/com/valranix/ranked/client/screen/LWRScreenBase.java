package com.valranix.ranked.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Shared dark base for the LWR Ranked client screens.
 * <p>
 * Provides the layout centering helpers, the accent-outline panel renderer,
 * and letter-spaced text helpers used by the screens. Subclasses compose their
 * layout from these primitives instead of the Vanilla default screen look.
 */
public abstract class LWRScreenBase extends Screen {
    /** Background vertical gradient (top → bottom). Dark charcoal with a hint of blue. */
    protected static final int GRADIENT_TOP = 0xFF0D0D1A;
    protected static final int GRADIENT_BOTTOM = 0xFF1A1A2E;

    /** Accent palette — emerald / violet / amber / red. */
    protected static final int ACCENT_EMERALD = 0xFF2FD4A0;
    protected static final int ACCENT_VIOLET = 0xFF9A78FF;
    protected static final int ACCENT_AMBER = 0xFFFFB020;
    protected static final int ACCENT_RED = 0xFFFF5A5A;

    /** Text hierarchy: primary / muted / dim. */
    protected static final int TEXT_PRIMARY = 0xFFF2F2F7;
    protected static final int TEXT_MUTED = 0xFF8B8BA6;
    protected static final int TEXT_DIM = 0xFF5C5C74;

    /** Translucent panel fill and dark border used by the bordered boxes. */
    protected static final int PANEL_FILL = 0x66000000;
    protected static final int PANEL_BORDER = 0xFF2C2C42;

    protected LWRScreenBase(Component title) {
        super(title);
    }

    /** Reusable vertical-gradient background — replaces the flat blanket darken. */
    @Override
    public void m_280273_(GuiGraphics guiGraphics) {
        // Covers the whole screen every frame, so nothing from earlier frames shows through.
        guiGraphics.m_280024_(0, 0, this.f_96543_, this.f_96544_, GRADIENT_TOP, GRADIENT_BOTTOM);
    }

    /** Horizontal center for a widget/box of the given width. */
    protected int centerX(int widgetWidth) {
        // Integer division rounds odd leftovers down: width 427 with a 250 px widget gives 88.
        return (this.f_96543_ - widgetWidth) / 2;
    }

    /** Vertical center for a box of the given height. */
    protected int centerY(int totalHeight) {
        return (this.f_96544_ - totalHeight) / 2;
    }

    /**
     * Draw a dark translucent panel with a 1px outline in the given color.
     */
    protected static void drawPanel(GuiGraphics g, int x, int y, int w, int h, int borderColor) {
        // Fill first, then the border inside the same w by h box, so the outline does not enlarge
        // the panel.
        g.m_280509_(x, y, x + w, y + h, PANEL_FILL);
        g.m_280509_(x, y, x + w, y + 1, borderColor);
        g.m_280509_(x, y + h - 1, x + w, y + h, borderColor);
        g.m_280509_(x, y, x + 1, y + h, borderColor);
        g.m_280509_(x + w - 1, y, x + w, y + h, borderColor);
    }

    /** Accent-outlined panel: dark fill, 1px neutral hairline, 2px accent left edge. */
    protected static void drawAccentPanel(GuiGraphics g, int x, int y, int w, int h, int accent) {
        drawPanel(g, x, y, w, h, PANEL_BORDER);
        // Drawn after drawPanel so it covers the left 1 px border.
        g.m_280509_(x, y, x + 2, y + h, accent); // accent left stripe
    }

    /** Pixel width of {@code text} when each char is spaced by {@code spacing} px. */
    protected int letterSpacedWidth(String text, int spacing) {
        // Without this guard, an empty string would report a width of -spacing.
        if (text.isEmpty()) return 0;
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            // Sums single-character widths, the same stepping drawLetterSpaced uses, so the
            // measured and drawn widths agree.
            width += this.f_96547_.m_92895_(String.valueOf(text.charAt(i)));
        }
        // Spacing falls only between characters: three characters with spacing 2 add 4 px.
        return width + spacing * (text.length() - 1);
    }

    /** Draw {@code text} uppercased and letter-spaced; returns the x where the text ends. */
    protected int drawLetterSpaced(GuiGraphics g, String text, int x, int y, int color, int spacing) {
        // Uses the default locale. Callers must measure the same uppercased string, since
        // uppercasing can change the length.
        String upper = text.toUpperCase();
        int cursor = x;
        for (int i = 0; i < upper.length(); i++) {
            String ch = String.valueOf(upper.charAt(i));
            g.m_280056_(this.f_96547_, ch, cursor, y, color, false);
            cursor += this.f_96547_.m_92895_(ch) + spacing;
        }
        // Removes the spacing added after the last character; for empty text the result is x -
        // spacing.
        return cursor - spacing;
    }

    /** Draw letter-spaced text centered on an x coordinate. */
    protected void drawCenteredLetterSpaced(GuiGraphics g, String text, int cx, int y, int color, int spacing) {
        // Measures the uppercased form, because that is what drawLetterSpaced draws.
        int w = letterSpacedWidth(text.toUpperCase(), spacing);
        drawLetterSpaced(g, text, cx - w / 2, y, color, spacing);
    }

    /** Draw {@code text} centered on {@code cx} at the given scale factor (no-shadow). */
    protected void drawScaledCentered(GuiGraphics g, String text, int cx, int y, float scale, int color) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, y, 0f);
        g.m_280168_().m_85841_(scale, scale, 1f);
        // The offset is in unscaled text units, half the width left of the point set above, so the
        // text centres on cx at any scale.
        g.m_280056_(this.f_96547_, text, -this.f_96547_.m_92895_(text) / 2, 0, color, false);
        g.m_280168_().m_85849_();
    }

    /** Draw {@code text} right-aligned ending at {@code rightX} at the given scale (no-shadow). */
    protected void drawScaledRight(GuiGraphics g, String text, int rightX, int y, float scale, int color) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(rightX, y, 0f);
        g.m_280168_().m_85841_(scale, scale, 1f);
        // A full-width offset to the left, so the scaled text ends exactly at rightX.
        g.m_280056_(this.f_96547_, text, -this.f_96547_.m_92895_(text), 0, color, false);
        g.m_280168_().m_85849_();
    }

    /**
     * Create a centered "back" button that returns to the given parent screen.
     */
    protected Button createBackButton(int y, Screen parentScreen) {
        return Button.m_253074_(Component.m_237115_("lwranked.button.back"), button -> {
            if (f_96541_ != null) {
                // parentScreen may be null, and is passed through unchanged.
                f_96541_.m_91152_(parentScreen);
            }
        }).m_252987_(centerX(200), y, 200, 20).m_253136_();
    }

    /**
     * Create a centered "back" button that returns to the ranked main menu.
     */
    protected Button createBackToMainButton(int y) {
        return Button.m_253074_(Component.m_237115_("lwranked.button.back"), button -> {
            if (f_96541_ != null) {
                // Always opens a new RankedTitleScreen, whatever screen this one was opened from.
                f_96541_.m_91152_(new RankedTitleScreen());
            }
        }).m_252987_(centerX(200), y, 200, 20).m_253136_();
    }
}
