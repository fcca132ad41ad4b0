/*
 * Shows the progress of a replay that ReplayRouter is preparing, reading its failure flag and
 * status line each tick and each frame. Two buttons share one spot: cancel while work is going on,
 * back once it has failed. Both call ReplayRouter.cancel and return to a new ReplayBrowserScreen,
 * which rebuilds the list from scratch.
 */
package com.valranix.ranked.client.screen;

import com.valranix.ranked.replay.ReplayRouter;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Ecran de preparation d'un replay : panneau avec l'etape courante du ReplayRouter, bouton "annuler"
 * (ou "retour" en cas d'echec) qui ramene a la liste.
 */
public class ReplayLoadingScreen extends LWRScreenBase {

    private static final int PANEL_WIDTH = 260;
    private static final int PANEL_HEIGHT = 74;

    @Nullable
    private Button backButton = null;
    @Nullable
    private Button cancelButton = null;

    public ReplayLoadingScreen() {
        super(Component.m_237115_("lwranked.replay.title"));
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Both buttons sit 10 pixels below the panel in the same place, so only one may be visible
        // at a time.
        int panelY = centerY(PANEL_HEIGHT);
        int buttonY = panelY + PANEL_HEIGHT + 10;
        cancelButton = this.m_142416_(LWRButton.secondary(centerX(120), buttonY, 120, 20,
                Component.m_237115_("lwranked.replay.cancel"), TEXT_MUTED,
                b -> {
                    ReplayRouter.cancel();
                    if (this.f_96541_ != null) {
                        this.f_96541_.m_91152_(new ReplayBrowserScreen());
                    }
                }));
        backButton = this.m_142416_(LWRButton.secondary(centerX(120), buttonY, 120, 20,
                Component.m_237115_("lwranked.button.back"), ACCENT_RED,
                b -> {
                    ReplayRouter.cancel();
                    if (this.f_96541_ != null) {
                        this.f_96541_.m_91152_(new ReplayBrowserScreen());
                    }
                }));
        // Sets the initial choice between the two buttons, because ReplayRouter may already have
        // failed when this screen opens.
        updateButtons();
    }

    @Override
    public void m_86600_() {
        // Re-reading the failure flag every tick swaps the buttons without needing a widget
        // rebuild.
        super.m_86600_();
        updateButtons();
    }

    private void updateButtons() {
        boolean failed = ReplayRouter.hasFailed();
        if (cancelButton != null) {
            cancelButton.f_93624_ = !failed;
            cancelButton.f_93623_ = !failed;
        }
        if (backButton != null) {
            backButton.f_93624_ = failed;
            backButton.f_93623_ = failed;
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);

        int cx = this.f_96543_ / 2;
        int panelX = centerX(PANEL_WIDTH);
        int panelY = centerY(PANEL_HEIGHT);

        boolean failed = ReplayRouter.hasFailed();
        // Red on failure and emerald otherwise, used for the panel accent and the heading.
        int accent = failed ? ACCENT_RED : ACCENT_EMERALD;
        drawAccentPanel(g, panelX, panelY, PANEL_WIDTH, PANEL_HEIGHT, accent);

        drawCenteredLetterSpaced(g, Component.m_237115_(
                failed ? "lwranked.replay.failed" : "lwranked.replay.preparing").getString(),
                cx, panelY + 12, accent, 2);

        // Etape courante du ReplayRouter (au plus trois lignes).
        String status = ReplayRouter.getStatusLine();
        if (!status.isEmpty()) {
            // Wraps to the panel width minus 20 of padding; lines past the third are dropped, with
            // 10 pixels between lines.
            List<FormattedCharSequence> lines = this.f_96547_.m_92923_(Component.m_237113_(status), PANEL_WIDTH - 20);
            int y = panelY + 32;
            for (int i = 0; i < Math.min(3, lines.size()); i++) {
                g.m_280364_(this.f_96547_, lines.get(i), cx, y + i * 10, failed ? TEXT_PRIMARY : TEXT_MUTED);
            }
        }

        // The hint appears only while preparation is still running.
        if (!failed) {
            g.m_280653_(this.f_96547_, Component.m_237115_("lwranked.replay.preparing_hint"),
                    cx, panelY + PANEL_HEIGHT - 16, TEXT_DIM);
        }

        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6913_() {
        // Returns false in every case instead of the base screen's answer.
        return false;
    }
}
