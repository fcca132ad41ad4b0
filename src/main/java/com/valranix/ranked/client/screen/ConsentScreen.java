package com.valranix.ranked.client.screen;

import com.valranix.ranked.consent.ReplayConsent;
import com.valranix.ranked.network.LWRConfig;
import com.mojang.logging.LogUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.slf4j.Logger;

/**
 * Ecran de consentement. Le joueur doit accepter ou refuser : s'il accepte,
 * on le memorise et on passe a l'ecran titre ; s'il refuse, le jeu se ferme.
 *
 * Le texte est decoupe en lignes (word wrap) a la largeur du panneau, on
 * n'affiche que les lignes qui tiennent, et la molette de la souris fait
 * defiler le reste. Les boutons restent fixes en bas du panneau.
 */
public class ConsentScreen extends LWRScreenBase {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final int MAX_PANEL_WIDTH = 420;
    private static final int LINE_HEIGHT = 11;
    private static final int BUTTON_HEIGHT = 20;
    /** Hauteur du bloc reserve au titre. */
    private static final int TITLE_HEIGHT = 22;

    /** Texte deja decoupe par mot, au defilement pres les lignes affichees. */
    private final List<FormattedCharSequence> body = new ArrayList<>();

    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int padding;
    private int bodyTop;
    private int visibleLines;
    /** Premiere ligne du texte affichee en haut de la zone. */
    private int scroll = 0;

    public ConsentScreen() {
        super(Component.m_237115_("lwranked.consent.title"));
    }

    /**
     * Everything here is recomputed from the current f_96543_ and f_96544_. Scroll is the only
     * value kept from an earlier call, and it is clamped again below.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();

        // Sur les ecrans de faible resolution, on resserre.
        padding = f_96544_ < 220 ? 8 : 16;
        // This keeps at least 10 free on each side. Example: f_96543_ = 300 gives panelWidth 280
        // and panelX 10; at 1000 the width stays 420 and panelX is 290.
        panelWidth = Math.min(MAX_PANEL_WIDTH, f_96543_ - 20);
        panelX = (f_96543_ - panelWidth) / 2;

        // Decoupage par mots de tout le texte, une fois la largeur connue.
        int textWidth = panelWidth - padding * 2;
        // Without this, a second call would append the whole text again.
        body.clear();
        for (String key : new String[]{
                "lwranked.consent.what", "lwranked.consent.scope",
                "lwranked.consent.public", "lwranked.consent.retention",
                "lwranked.consent.contact", "lwranked.consent.refuse"}) {
            body.addAll(f_96547_.m_92923_(Component.m_237115_(key), textWidth));
            // One extra entry follows each key's wrapped lines, so the six paragraphs add six
            // lines that count in wanted and in scrolling.
            body.add(FormattedCharSequence.f_13691_);
        }

        // Hauteur souhaitee, plafonnee a l'ecran disponible.
        int wanted = padding * 2 + TITLE_HEIGHT + body.size() * LINE_HEIGHT
                + BUTTON_HEIGHT * 2 + 6;
        // When the text does not fit, the panel stops 8 short of each edge and the body scrolls
        // instead of pushing the buttons off screen.
        panelHeight = Math.min(wanted, f_96544_ - 16);
        panelY = (f_96544_ - panelHeight) / 2;

        // Les boutons restent ancres en bas : ils doivent toujours etre la.
        int buttonY = panelY + panelHeight - padding - BUTTON_HEIGHT;
        // The website button sits one button height plus 6 above the accept and decline row.
        int linkY = buttonY - BUTTON_HEIGHT - 6;

        // Zone de texte : entre le titre et les boutons.
        bodyTop = panelY + padding + TITLE_HEIGHT;
        // At least one line is shown even when the panel is squeezed. Example: panelY 8, padding 8
        // and linkY 180 give bodyTop 38 and (180 - 6 - 38) / 11 = 12 lines.
        visibleLines = Math.max(1, (linkY - 6 - bodyTop) / LINE_HEIGHT);
        // A scroll kept from an earlier layout is pulled back into range when the new layout shows
        // more or fewer lines.
        scroll = Mth.m_14045_(scroll, 0, Math.max(0, body.size() - visibleLines));

        int full = panelWidth - padding * 2;
        // Two buttons with an 8 gap between them. Example: full 388 gives half 190, and the second
        // button starts at left + 198.
        int half = (full - 8) / 2;
        int left = panelX + padding;

        m_142416_(LWRButton.secondary(left, linkY, full, BUTTON_HEIGHT,
                Component.m_237115_("lwranked.consent.website"), ACCENT_VIOLET, b -> openWebsite()));

        m_142416_(LWRButton.primary(left, buttonY, half, BUTTON_HEIGHT,
                Component.m_237115_("lwranked.consent.accept"), ACCENT_EMERALD, b -> {
            // Consent is recorded before leaving the screen, even when f_96541_ is null.
            ReplayConsent.accept();
            if (f_96541_ != null) {
                f_96541_.m_91152_(new RankedTitleScreen());
            }
        }));

        m_142416_(LWRButton.secondary(left + half + 8, buttonY, half, BUTTON_HEIGHT,
                Component.m_237115_("lwranked.consent.decline"), ACCENT_RED, b -> {
            if (f_96541_ != null) {
                f_96541_.m_91395_();
            }
        }));
    }

    /**
     * Ouvre le site dans le navigateur. On part de la configuration si elle
     * est disponible, sinon on se rabat sur l'adresse par defaut. Si le
     * navigateur ne peut pas etre ouvert, on journalise sans faire tomber le
     * jeu.
     */
    private static void openWebsite() {
        String url;
        // Any exception from reading the configuration switches to the built-in address instead of
        // failing the click.
        try {
            url = LWRConfig.getServerBaseUrl();
        } catch (Exception e) {
            // Config pas encore chargee : on prend l'adresse par defaut.
            url = "https://website.example";
            LOGGER.debug("Configuration pas encore chargee, adresse par defaut : {}", e.getMessage());
        }
        // URI.create throws on a malformed address, and this catch covers that as well, so a bad
        // configured address is only logged.
        try {
            Util.m_137581_().m_137648_(URI.create(url));
        } catch (Exception e) {
            LOGGER.warn("Impossible d'ouvrir {} : {}", url, e.toString());
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g); // fond assombri commun
        drawAccentPanel(g, panelX, panelY, panelWidth, panelHeight, ACCENT_EMERALD);

        drawCenteredLetterSpaced(g, Component.m_237115_("lwranked.consent.title").getString(),
                f_96543_ / 2, panelY + padding, ACCENT_EMERALD, 2);

        // Near the end of the text fewer than visibleLines remain, and this stops the loop before
        // it indexes past body.
        int shown = Math.min(visibleLines, body.size() - scroll);
        for (int i = 0; i < shown; i++) {
            g.m_280649_(f_96547_, body.get(scroll + i), panelX + padding,
                    bodyTop + i * LINE_HEIGHT, TEXT_MUTED, false);
        }
        drawScrollbar(g);

        // This is called after the panel and text so whatever it draws lands on top of them.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    /**
     * Fine barre a droite de la zone de texte, qui indique la position dans
     * le texte. Elle n'apparait que s'il y a effectivement quelque chose a
     * faire defiler.
     */
    private void drawScrollbar(GuiGraphics g) {
        // This is also the largest valid scroll. The early return keeps the thumb calculation from
        // dividing by zero.
        int hidden = body.size() - visibleLines;
        if (hidden <= 0) {
            return;
        }
        // The track is 2 wide and sits inside the right padding.
        int trackX = panelX + panelWidth - padding / 2 - 2;
        int trackTop = bodyTop;
        int trackHeight = visibleLines * LINE_HEIGHT;
        g.m_280509_(trackX, trackTop, trackX + 2, trackTop + trackHeight, PANEL_BORDER);

        // Thumb height is the visible share of the track, never below 8. Example: 10 of 40 lines
        // visible gives a 110 track and a 27 thumb; with scroll 15 of 30 the thumb starts 83 * 15
        // / 30 = 41 below trackTop.
        int thumbHeight = Math.max(8, trackHeight * visibleLines / body.size());
        int thumbY = trackTop + (trackHeight - thumbHeight) * scroll / hidden;
        g.m_280509_(trackX, thumbY, trackX + 2, thumbY + thumbHeight, ACCENT_EMERALD);
    }

    /** Molette : fait defiler le texte. Sans effet si tout tient a l'ecran. */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int hidden = body.size() - visibleLines;
        if (hidden > 0) {
            // Each wheel event moves one line, whatever the size of delta, and a positive delta
            // moves toward the top. Clamping to hidden keeps the last page full.
            scroll = Mth.m_14045_(scroll - (int) Math.signum(delta), 0, hidden);
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    /** Un choix doit etre fait : la touche Echap ne doit pas contourner l'ecran. */
    @Override
    public boolean m_6913_() {
        return false;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
