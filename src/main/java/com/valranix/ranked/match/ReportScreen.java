/*
 * Lets the player report the opponent of one match by choosing one of four reasons. Each reason
 * button calls sendReport, which sends a REPORT_PLAYER packet with the match id and reason through
 * NetworkManager. It then sets reportSent and rebuilds the widgets. Rendering draws a title and
 * subtitle, plus a confirmation line once reportSent is true. Closing hands control back to the
 * parent screen.
 */
package com.valranix.ranked.match;

import com.google.gson.JsonObject;
import com.valranix.ranked.network.NetworkManager;
import com.mojang.logging.LogUtils;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;

public class ReportScreen extends Screen {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final int TITLE_COLOR = 0xFFFFFF;
    private static final int SUBTITLE_COLOR = 0xAAAAAA;

    @Nullable private final Screen parent;
    private final String matchId;
    /**
     * Once true, sendReport ignores any further clicks, so one screen instance sends at most one
     * report.
     */
    private boolean reportSent = false;

    public ReportScreen(@Nullable Screen parent, String matchId) {
        super(Component.m_237115_("lwranked.report.title"));
        this.parent = parent;
        this.matchId = matchId;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        int buttonWidth = 200;
        int buttonHeight = 20;
        int centerX = this.f_96543_ / 2;
        // The buttons sit 25 px apart, and the back button skips one slot. With a height of 240,
        // startY is 70, the reasons sit at 70, 95, 120 and 145, and back sits at 195.
        int startY = this.f_96544_ / 2 - 50;
        int spacing = 25;

        // Bouton Cheating
        this.m_142416_(Button.m_253074_(
            Component.m_237115_("lwranked.report.cheating"),
            button -> sendReport("CHEATING")
        ).m_252987_(centerX - buttonWidth / 2, startY, buttonWidth, buttonHeight).m_253136_());

        // Bouton Toxic
        this.m_142416_(Button.m_253074_(
            Component.m_237115_("lwranked.report.toxic"),
            button -> sendReport("TOXIC_BEHAVIOR")
        ).m_252987_(centerX - buttonWidth / 2, startY + spacing, buttonWidth, buttonHeight).m_253136_());

        // Bouton Bug Abuse
        this.m_142416_(Button.m_253074_(
            Component.m_237115_("lwranked.report.bug_abuse"),
            button -> sendReport("BUG_ABUSE")
        ).m_252987_(centerX - buttonWidth / 2, startY + spacing * 2, buttonWidth, buttonHeight).m_253136_());

        // Bouton Other
        this.m_142416_(Button.m_253074_(
            Component.m_237115_("lwranked.report.other"),
            button -> sendReport("OTHER")
        ).m_252987_(centerX - buttonWidth / 2, startY + spacing * 3, buttonWidth, buttonHeight).m_253136_());

        // Bouton Retour
        this.m_142416_(Button.m_253074_(
            Component.m_237115_("lwranked.button.back"),
            button -> m_7379_()
        ).m_252987_(centerX - buttonWidth / 2, startY + spacing * 5, buttonWidth, buttonHeight).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);

        int centerX = this.f_96543_ / 2;

        // Titre
        guiGraphics.m_280653_(
            this.f_96547_,
            Component.m_237115_("lwranked.report.title"),
            centerX,
            this.f_96544_ / 2 - 90,
            TITLE_COLOR
        );

        // Sous-titre
        guiGraphics.m_280653_(
            this.f_96547_,
            Component.m_237115_("lwranked.report.subtitle"),
            centerX,
            this.f_96544_ / 2 - 75,
            SUBTITLE_COLOR
        );

        // Message de confirmation
        if (reportSent) {
            // At height/2 + 100 the confirmation sits below the back button, whose top is at
            // height/2 + 75.
            guiGraphics.m_280653_(
                this.f_96547_,
                Component.m_237115_("lwranked.report.sent"),
                centerX,
                this.f_96544_ / 2 + 100,
                0x55FF55 // Vert
            );
        }

        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    /**
     * The reason code goes out exactly as given, for example "TOXIC_BEHAVIOR", paired with this
     * screen's matchId.
     */
    private void sendReport(String reason) {
        if (reportSent) return;

        LOGGER.info("Sending report: {} for match {}", reason, matchId);

        // Construire le payload JSON
        var payload = new JsonObject();
        payload.addProperty("matchId", matchId);
        payload.addProperty("reason", reason);

        // Envoyer via NetworkManager
        NetworkManager.send("REPORT_PLAYER", payload);

        // The flag is set right after the send call, before the widgets are rebuilt, so the
        // rebuilt screen already shows the confirmation.
        reportSent = true;
        
        // Mettre a jour les boutons
        this.m_169413_();
        // Clearing first keeps init from stacking a second copy of every button over the first.
        this.m_7856_();
    }

    @Override
    public void m_7379_() {
        // The parent is passed through unchanged, so a null parent is handed to the client as the
        // next screen.
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(parent);
        }
    }

    @Override
    public boolean m_7043_() {
        return true;
    }
}
