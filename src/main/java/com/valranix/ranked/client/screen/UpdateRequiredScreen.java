/*
 * Blocking screen shown while VersionGate reports that the client is too old. Setup lays out an
 * optional open-download-page button and a quit button, and render draws the title and two wrapped
 * text blocks above them. The current and required versions come from VersionGate on every frame,
 * and m_6913_ keeps the screen from being closed.
 */
package com.valranix.ranked.client.screen;

import com.valranix.ranked.update.VersionGate;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Blocking screen shown when the installed client is older than the required
 * version. Cannot be dismissed; offers opening the download page (if known) or
 * quitting the game.
 */
public class UpdateRequiredScreen extends LWRScreenBase {
    private static final int PANEL_W = 320;
    private static final int BUTTON_H = 20;

    public UpdateRequiredScreen() {
        super(Component.m_237115_("lwranked.update.title"));
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // The panel width is capped at 320 and keeps a 20 px margin on each side; for example, a
        // screen 300 px wide gives min(320, 260) = 260.
        int w = Math.min(PANEL_W, this.f_96543_ - 40);
        int x = centerX(w);
        int y = (this.f_96544_ / 2) + 20;

        String url = VersionGate.pageUrl();
        // The open-page button appears only when VersionGate has a page URL. When it is present,
        // the quit button moves down by 25 px, which is the button height plus a 5 px gap.
        if (url != null) {
            this.m_142416_(LWRButton.primary(x, y, w, BUTTON_H,
                Component.m_237115_("lwranked.update.open_page"), ACCENT_EMERALD,
                btn -> Util.m_137581_().m_137646_(url)));
            y += BUTTON_H + 5;
        }
        this.m_142416_(LWRButton.secondary(x, y, w, BUTTON_H,
            Component.m_237115_("lwranked.update.quit"), TEXT_MUTED,
            btn -> { if (this.f_96541_ != null) this.f_96541_.m_91395_(); }));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        int cx = this.f_96543_ / 2;
        int top = this.f_96544_ / 2 - 70;
        // Uses the same width cap as the buttons, so the wrapped text lines up with them.
        int maxWidth = Math.min(PANEL_W, this.f_96543_ - 40);

        graphics.m_280137_(this.f_96547_,
            Component.m_237115_("lwranked.update.title").getString(),
            cx, top, ACCENT_AMBER);

        String current = VersionGate.currentVersion();
        String required = VersionGate.requiredVersion();

        int y = top + 18;
        // The body is wrapped to maxWidth, and each line advances y by the font line height plus
        // 2. A null required version is shown as "?".
        for (FormattedCharSequence line : this.f_96547_.m_92923_(
                Component.m_237110_("lwranked.update.body", current, required == null ? "?" : required),
                maxWidth)) {
            graphics.m_280364_(this.f_96547_, line, cx, y, TEXT_PRIMARY);
            y += this.f_96547_.f_92713_ + 2;
        }
        // Adds a small gap between the version text and the reason paragraph.
        y += 4;

        for (FormattedCharSequence line : this.f_96547_.m_92923_(
                Component.m_237115_("lwranked.update.reason"), maxWidth)) {
            graphics.m_280364_(this.f_96547_, line, cx, y, TEXT_MUTED);
            y += this.f_96547_.f_92713_ + 2;
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6913_() {
        return false;
    }
}
