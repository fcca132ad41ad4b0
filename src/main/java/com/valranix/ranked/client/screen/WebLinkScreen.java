package com.valranix.ranked.client.screen;

import com.valranix.ranked.network.AccountState;
import com.valranix.ranked.network.NetworkManager;
import com.valranix.ranked.network.RestClient;
import com.valranix.ranked.network.WebLinkManager;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * Écran de liaison au site web (/discord) : code + URL.
 *
 * Va chercher seul tout le nécessaire : s'il n'y a pas de code ni de demande en cours,
 * il en réclame un au serveur (cf. {@link WebLinkManager}).
 */
public class WebLinkScreen extends LWRScreenBase {

    private static final int COLOR_WHITE = 0xFFFFFFFF;
    private static final int COLOR_MUTED = 0xFFAAAAAA;
    private static final int COLOR_GOLD = 0xFFFFD700;
    private static final int COLOR_GREEN = 0xFF55FF55;
    private static final int COLOR_RED = 0xFFFF5555;

    private static final int BUTTON_WIDTH = 200;
    private static final int BUTTON_HEIGHT = 20;
    private static final int SMALL_BUTTON_WIDTH = 97;

    private Component statusMessage = null;
    private long statusDisplayTime = 0;
    private static final long STATUS_DISPLAY_DURATION = 3000;

    private Button copyButton = null;
    private Button newCodeButton = null;
    private Button unlinkButton = null;

    /** Vue (liée / non liée) pour laquelle init() a construit les boutons. */
    private AccountState.LinkStatus builtFor = AccountState.LinkStatus.UNKNOWN;

    /** Premier clic fait, en attente de la confirmation du délicais. */
    private boolean unlinkConfirmMode = false;
    /** Une requête de délicais est en vol (on évite les doubles clics). */
    private boolean unlinking = false;

    public WebLinkScreen() {
        super(Component.m_237115_("lwranked.weblink.title"));
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Snapshot of the link status this view was built for. The tick handler rebuilds when the
        // live status differs, and the rebuild runs this method again, so each change triggers
        // only one rebuild.
        builtFor = AccountState.getLinkStatus();
        if (builtFor == AccountState.LinkStatus.LINKED) {
            initLinked();
        } else {
            initUnlinked();
        }
    }

    // Compte lié : un bouton "Délier le compte" (avec confirmation en deux clics) + retour.
    private void initLinked() {
        int centerX = f_96543_ / 2;
        int buttonsY = f_96544_ / 2 + 45;

        // A rebuild always starts outside confirmation, so a stale first click is never carried
        // into a new view.
        unlinkConfirmMode = false;
        unlinkButton = m_142416_(LWRButton.secondary(centerX - BUTTON_WIDTH / 2, buttonsY,
                BUTTON_WIDTH, BUTTON_HEIGHT, Component.m_237115_("lwranked.weblink.unlink"),
                ACCENT_RED, btn -> onUnlinkClicked()));

        m_142416_(createBackToMainButton(buttonsY + 24));
    }

    // Compte non lié : copie du code, bouton "Nouveau", copie de l'URL + retour.
    private void initUnlinked() {
        int centerX = f_96543_ / 2;
        int buttonsY = f_96544_ / 2 + 45;

        copyButton = m_142416_(Button.m_253074_(Component.m_237115_("lwranked.weblink.copy"), btn -> {
            String code = WebLinkManager.getCode();
            if (code != null && f_96541_ != null) {
                f_96541_.f_91068_.m_90911_(code);
                showStatus(Component.m_237115_("lwranked.weblink.copied"));
            }
        }).m_252987_(centerX - SMALL_BUTTON_WIDTH - 3, buttonsY, SMALL_BUTTON_WIDTH, BUTTON_HEIGHT).m_253136_());

        // The two small buttons plus a 3 px gap on each side of the centre fill the full row: 97 +
        // 6 + 97 = 200.
        newCodeButton = m_142416_(Button.m_253074_(Component.m_237115_("lwranked.weblink.new_code"), btn -> requestCode())
                .m_252987_(centerX + 3, buttonsY, SMALL_BUTTON_WIDTH, BUTTON_HEIGHT).m_253136_());

        m_142416_(Button.m_253074_(Component.m_237115_("lwranked.weblink.copy_url"), btn -> {
            if (f_96541_ != null) {
                f_96541_.f_91068_.m_90911_(WebLinkManager.getWebSiteUrl());
                showStatus(Component.m_237115_("lwranked.weblink.url_copied"));
            }
        }).m_252987_(centerX - BUTTON_WIDTH / 2, buttonsY + 24, BUTTON_WIDTH, BUTTON_HEIGHT).m_253136_());

        // Rows sit 24 px apart, which is a 20 px button plus a 4 px gap.
        m_142416_(createBackToMainButton(buttonsY + 48));

        // On réclame un code si on n'en a pas et qu'il n'y en a pas déjà un qui arrive.
        if (builtFor == AccountState.LinkStatus.NOT_LINKED
                && WebLinkManager.getCode() == null && !WebLinkManager.isRequestPending()) {
            // Only NOT_LINKED asks for a code. While the status is UNKNOWN, this view waits for
            // the tick refresh and the rebuild that follows.
            requestCode();
        }
        updateButtonStates();
    }

    /** Demande au serveur un nouveau code (ou refus s'il n'y a pas de session). */
    private void requestCode() {
        // The connection is checked before authentication, so the more basic error is the one
        // shown.
        if (!NetworkManager.isConnected()) {
            showStatus(Component.m_237115_("lwranked.error.not_connected"));
            return;
        }
        if (!NetworkManager.isAuthenticated()) {
            showStatus(Component.m_237115_("lwranked.error.not_authenticated"));
            return;
        }
        WebLinkManager.requestCode();
    }

    /** Délicais : le premier clic demande confirmation, le second fait le DELETE. */
    private void onUnlinkClicked() {
        if (!unlinkConfirmMode) {
            // The first click only arms the button. The new label appears when updateButtonStates
            // runs on the next frame.
            unlinkConfirmMode = true; // le libellé du bouton passe en mode confirmation
            return;
        }
        // The flag is set before the async call, so extra clicks while the DELETE is in flight
        // send nothing.
        if (unlinking) {
            return;
        }
        unlinking = true;
        unlinkConfirmMode = false;

        RestClient.thenOnClientThread(RestClient.deleteAuthed("/auth/discord"), response -> {
            // The flag is cleared on both paths, or the button would stay disabled. Only a
            // response with an "error" field counts as failure; anything else, null included,
            // takes the success path.
            unlinking = false;
            if (response != null && response.has("error")) {
                showStatus(Component.m_237115_("lwranked.weblink.unlink_failed"));
                return;
            }
            // On marque tout de suite le compte comme non lié avant de redemander l'état au serveur.
            AccountState.markUnlinked();
            AccountState.refresh();
            showStatus(Component.m_237115_("lwranked.weblink.unlinked"));
            m_232761_(); // passe tout de suite sur la vue "non lié"
        });
    }

    /** Affiche un court message de statut. */
    private void showStatus(Component message) {
        statusMessage = message;
        // render compares against this timestamp and drops the message after
        // STATUS_DISPLAY_DURATION (3000 ms).
        statusDisplayTime = System.currentTimeMillis();
    }

    /** (Dé)active les boutons selon l'état du lien, de la demande de code et des délicais. */
    private void updateButtonStates() {
        boolean authenticated = NetworkManager.isAuthenticated();
        if (copyButton != null) {
            // Copy depends only on a code being present, not on authentication.
            copyButton.f_93623_ = WebLinkManager.getCode() != null;
        }
        if (newCodeButton != null) {
            newCodeButton.f_93623_ = authenticated && !WebLinkManager.isRequestPending();
        }
        if (unlinkButton != null) {
            unlinkButton.f_93623_ = authenticated && !unlinking;
            // The label is reapplied on every frame, so it always matches unlinkConfirmMode.
            unlinkButton.m_93666_(unlinkConfirmMode
                    ? Component.m_237115_("lwranked.weblink.unlink_confirm")
                    : Component.m_237115_("lwranked.weblink.unlink"));
        }
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Authentifié mais état du lien inconnu : on relance la récupération de l'état.
        // La reconstruction de l'écran s'occupera ensuite de réclamer un code s'il le faut.
        if (NetworkManager.isAuthenticated()
                && AccountState.getLinkStatus() == AccountState.LinkStatus.UNKNOWN) {
            AccountState.refresh();
        }
        // L'état du lien a changé depuis la construction des boutons : on reconstruit l'écran.
        if (AccountState.getLinkStatus() != builtFor) {
            // A rebuild re-runs the init method, which resets builtFor, so this fires once per
            // status change.
            m_232761_();
        }
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(guiGraphics);

        // Called before the widgets are drawn, so enabled states and labels reflect this frame.
        updateButtonStates();

        int centerX = f_96543_ / 2;
        int centerY = f_96544_ / 2;

        if (builtFor == AccountState.LinkStatus.LINKED) {
            renderLinked(guiGraphics, centerX, centerY);
        } else {
            renderUnlinked(guiGraphics, centerX, centerY);
        }

        // Message de statut (copié, lié, erreur…), tant qu'il n'a pas expiré.
        if (statusMessage != null) {
            long elapsed = System.currentTimeMillis() - statusDisplayTime;
            if (elapsed < STATUS_DISPLAY_DURATION) {
                guiGraphics.m_280653_(f_96547_, statusMessage, centerX, centerY + 30, COLOR_GREEN);
            } else {
                statusMessage = null;
            }
        }

        // Widgets are drawn last, on top of the text.
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    // Vue "compte lié" : récapitulatif du compte et avertissement de délicais.
    private void renderLinked(GuiGraphics guiGraphics, int centerX, int centerY) {
        guiGraphics.m_280653_(f_96547_, Component.m_237115_("lwranked.weblink.linked_title"),
                centerX, centerY - 80, COLOR_WHITE);

        String discordName = AccountState.getDiscordName();
        // An empty name gets the generic line. The name must not be null.
        Component subject = discordName.isEmpty()
                ? Component.m_237115_("lwranked.weblink.linked_unnamed")
                : Component.m_237110_("lwranked.weblink.linked_as", discordName);
        guiGraphics.m_280653_(f_96547_, subject, centerX, centerY - 56, COLOR_GOLD);

        guiGraphics.m_280653_(f_96547_, Component.m_237115_("lwranked.weblink.linked_hint"),
                centerX, centerY - 36, COLOR_MUTED);

        guiGraphics.m_280653_(f_96547_, Component.m_237115_("lwranked.weblink.unlink_warning"),
                centerX, centerY - 16, COLOR_MUTED);

        if (unlinkConfirmMode) {
            guiGraphics.m_280653_(f_96547_, Component.m_237115_("lwranked.weblink.unlink_ask"),
                    centerX, centerY + 4, COLOR_RED);
        }
    }

    // Vue "non lié" : les étapes, puis le code (ou l'état en attente / d'erreur).
    private void renderUnlinked(GuiGraphics guiGraphics, int centerX, int centerY) {
        guiGraphics.m_280653_(f_96547_, Component.m_237115_("lwranked.weblink.title"),
                centerX, centerY - 80, COLOR_WHITE);

        guiGraphics.m_280653_(f_96547_, Component.m_237115_("lwranked.weblink.step1"),
                centerX, centerY - 62, COLOR_MUTED);
        guiGraphics.m_280653_(f_96547_, Component.m_237115_("lwranked.weblink.step2"),
                centerX, centerY - 50, COLOR_MUTED);
        guiGraphics.m_280653_(f_96547_, Component.m_237110_("lwranked.weblink.site", WebLinkManager.getWebSiteUrl()),
                centerX, centerY - 32, COLOR_GOLD);

        renderCode(guiGraphics, centerX, centerY);
    }

    private void renderCode(GuiGraphics guiGraphics, int centerX, int centerY) {
        String code = WebLinkManager.getCode();
        if (code == null) {
            // Pas encore de code : l'état dépend de ce qui se passe (auth, réception, échec).
            Component state;
            int color;
            // Check order matters: auth first, then an unresolved link status, then a pending
            // request. Only when none of these apply is a missing code shown as expired.
            if (!NetworkManager.isAuthenticated()) {
                state = Component.m_237115_("lwranked.error.not_authenticated");
                color = COLOR_RED;
            } else if (AccountState.getLinkStatus() == AccountState.LinkStatus.UNKNOWN) {
                state = Component.m_237115_("lwranked.weblink.checking");
                color = COLOR_MUTED;
            } else if (WebLinkManager.isRequestPending()) {
                state = Component.m_237115_("lwranked.weblink.requesting");
                color = COLOR_MUTED;
            } else {
                state = Component.m_237115_("lwranked.weblink.expired");
                color = COLOR_RED;
            }
            guiGraphics.m_280653_(f_96547_, state, centerX, centerY - 4, color);
            return;
        }

        // Le code, en gros et doré, centré sous les étapes.
        guiGraphics.m_280168_().m_85836_();
        // Translate first and draw at the origin, so the 3x scale grows the code around its centre
        // instead of shifting it.
        guiGraphics.m_280168_().m_252880_(centerX, centerY - 14, 0.0f);
        guiGraphics.m_280168_().m_85841_(3.0f, 3.0f, 1.0f);
        guiGraphics.m_280137_(f_96547_, code, 0, 0, COLOR_GOLD);
        // This must pair with the push above, or the scale leaks into everything drawn afterwards.
        guiGraphics.m_280168_().m_85849_();

        long remaining = WebLinkManager.getRemainingMs();
        guiGraphics.m_280653_(f_96547_,
                Component.m_237110_("lwranked.weblink.expires_in", formatRemaining(remaining)),
                centerX, centerY + 16, COLOR_MUTED);
    }

    @Override
    public void m_7861_() {
        super.m_7861_();
        // On oublie l'état connu du lien et on redemande immédiatement au serveur.
        AccountState.clear();
        // Closing drops the cached link state, so the next opening starts from fresh server data.
        AccountState.refresh();
    }

    private static String formatRemaining(long ms) {
        // For example, 125400 ms gives 125 s, shown as "02:05". Past 99 minutes the minutes field
        // just widens, for instance "100:00".
        long totalSeconds = ms / 1000;
        return String.format("%02d:%02d", totalSeconds / 60, totalSeconds % 60);
    }
}
