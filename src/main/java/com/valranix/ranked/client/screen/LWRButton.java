package com.valranix.ranked.client.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * Flat, bordered button used across the LWR Ranked client screens.
 * <p>
 * Visual spec: no Vanilla beveled chrome — a translucent dark fill with a 1px
 * accent-colored border and an accent-colored label. Two variants:
 * <ul>
 *   <li>{@link #secondary} — dark translucent fill, accent hairline border & text</li>
 *   <li>{@link #primary} — solid accent fill, dark label</li>
 * </ul>
 * Accent color is caller-supplied so the same class backs emerald, amber, red and violet
 * buttons (see the ACCENT_* constants in {@link LWRScreenBase}).
 * <p>
 * Dimmed state: when inactive, text and border render in darker grey — same
 * geometry, just faded.
 */
public class LWRButton extends Button {
    /** Dark translucent fill for the secondary variant and the hover tint base. */
    private static final int FILL_IDLE = 0x55000000;
    /**
     * Darker fill used while hovered in place of FILL_IDLE.
     */
    private static final int FILL_HOVER = 0x99000000;
    /** Darker border for the inactive/dimmed state. */
    private static final int DISABLED_BORDER = 0xFF3A3A4E;
    /** Dark inactive label text. */
    private static final int DISABLED_TEXT = 0xFF6A6A80;
    /** Dark label on a solid accent fill (primary variant). */
    private static final int PRIMARY_TEXT = 0xFF02110B;

    private final int accent;
    /**
     * Not final, because setPrimary may change the variant after construction.
     */
    private boolean primary;

    private LWRButton(int x, int y, int width, int height, Component message,
                      Button.OnPress onPress, int accent, boolean primary) {
        super(x, y, width, height, message, onPress, Button.f_252438_);
        this.accent = accent;
        this.primary = primary;
    }

    public static LWRButton secondary(int x, int y, int w, int h, Component message,
                                      int accent, Button.OnPress onPress) {
        return new LWRButton(x, y, w, h, message, onPress, accent, false);
    }

    public static LWRButton primary(int x, int y, int w, int h, Component message,
                                    int accent, Button.OnPress onPress) {
        return new LWRButton(x, y, w, h, message, onPress, accent, true);
    }

    /** Let the owning screen flip variants when state changes. */
    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // An invisible button draws nothing and leaves f_93622_ untouched.
        if (!this.f_93624_) return;

        int x = this.m_252754_();
        int y = this.m_252907_();
        int w = this.m_5711_();
        int h = this.m_93694_();

        // Hover counts only while active, so an inactive button never shows a hover tint.
        boolean hovered = this.f_93623_
                && mouseX >= x && mouseX < x + w
                && mouseY >= y && mouseY < y + h;
        this.f_93622_ = hovered; // keep vanilla hover state in sync

        int border = this.f_93623_ ? accent : DISABLED_BORDER;
        int label;

        // An inactive primary button uses the secondary look with dimmed colours.
        if (primary && this.f_93623_) {
            // Solid accent fill; hover brightens it via a white overlay.
            g.m_280509_(x, y, x + w, y + h, accent);
            // Alpha 0x22 (34 of 255) white over the accent fill.
            if (hovered) g.m_280509_(x, y, x + w, y + h, 0x22FFFFFF);
            label = PRIMARY_TEXT;
        } else {
            g.m_280509_(x, y, x + w, y + h, hovered ? FILL_HOVER : FILL_IDLE);
            // Accent tint at alpha 0x22 over the dark fill; withAlpha discards the accent's own
            // alpha.
            if (hovered) g.m_280509_(x, y, x + w, y + h, withAlpha(accent, 0x22));
            label = this.f_93623_ ? accent : DISABLED_TEXT;
        }

        // 1px hairline border (top, bottom, left, right).
        g.m_280509_(x, y, x + w, y + 1, border);
        g.m_280509_(x, y + h - 1, x + w, y + h, border);
        g.m_280509_(x, y, x + 1, y + h, border);
        g.m_280509_(x + w - 1, y, x + w, y + h, border);

        Font font = Minecraft.m_91087_().f_91062_;
        // Centres an 8 px text line vertically: a 20 px button puts the text at y + 6.
        int textY = y + (h - 8) / 2;
        if (primary && this.f_93623_) {
            // Manually center the shadowless label on the solid accent fill.
            int textX = x + (w - font.m_92852_(this.m_6035_())) / 2;
            g.m_280614_(font, this.m_6035_(), textX, textY, label, false);
        } else {
            g.m_280653_(font, this.m_6035_(), x + w / 2, textY, label);
        }
    }

    private static int withAlpha(int argb, int alpha) {
        // alpha is expected in 0..255, because higher bits shift out of the int. For example,
        // withAlpha(0xFF2FD4A0, 0x22) is 0x222FD4A0.
        return (alpha << 24) | (argb & 0x00FFFFFF);
    }
}
