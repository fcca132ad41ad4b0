package com.valranix.ranked.match;

import com.google.gson.JsonObject;
import com.valranix.ranked.client.screen.RankedTitleScreen;
import com.valranix.ranked.network.NetworkManager;
import com.valranix.ranked.network.UserInfo;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import com.mojang.logging.LogUtils;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

/**
 * Écran "Match Found" affiché quand un match est trouvé.
 * Montre les joueurs (toi vs adversaire), le compte à rebours, et le bouton accepter.
 *
 * Layout horizontal "YOU vs OPPONENT" avec la face du skin de chaque joueur,
 * cadre vert/rouge autour de chaque tete, separateur "VS" anime.
 */
public class MatchFoundScreen extends Screen {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final int ACCEPT_TIMEOUT_SECONDS = 30;

    // Palette couleurs (ARGB)
    private static final int COLOR_WHITE     = 0xFFFFFFFF;
    private static final int COLOR_GOLD      = 0xFFFFD700;
    private static final int COLOR_GREEN     = 0xFF55FF55;
    private static final int COLOR_RED       = 0xFFFF5555;
    private static final int COLOR_MUTED     = 0xFFAAAAAA;
    private static final int COLOR_VS        = 0xFFFF4444;

    @Nullable
    private final MatchData matchData;
    private int countdownSeconds;
    private int tickCount = 0;
    private boolean accepted = false;
    @Nullable
    private Button acceptButton;

    // Animation
    private float animationProgress = 0f;

    // Skins joueurs - charges via le SkinManager
    @Nullable
    private ResourceLocation localPlayerSkin = null;

    @Nullable
    private ResourceLocation opponentSkin = null;

    private boolean skinsLoading = false;

    public MatchFoundScreen(@Nullable MatchData matchData, int initialCountdown) {
        super(Component.m_237113_("Match Found"));
        this.matchData = matchData;
        // Timeout fixe de 30 secondes cote client (ignore initialCountdown du serveur)
        this.countdownSeconds = ACCEPT_TIMEOUT_SECONDS;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        // Charger les skins des joueurs
        loadSkins();

        updateAcceptButton();

        LOGGER.debug("MatchFoundScreen initialized with {}s timeout", countdownSeconds);
    }

    /**
     * The old widget is removed before a new one is added, so calling this once a second never
     * stacks buttons. The position follows the current size: a width of 400 puts x at 110 and y at
     * the height minus 55.
     */
    private void updateAcceptButton() {
        if (acceptButton != null) {
            this.m_169411_(acceptButton);
        }

        int buttonWidth = 180;
        int buttonHeight = 24;
        int buttonX = (this.f_96543_ - buttonWidth) / 2;
        int buttonY = this.f_96544_ - 55;

        Component buttonText;
        if (accepted) {
            buttonText = Component.m_237115_("lwranked.match.accepting");
        } else {
            buttonText = Component.m_237115_("lwranked.match.accept")
                    .m_7220_(Component.m_237113_(" (" + countdownSeconds + "s)"));
        }

        this.acceptButton = Button.m_253074_(buttonText, button -> onAccept())
                .m_252987_(buttonX, buttonY, buttonWidth, buttonHeight)
                .m_253136_();
        // Once accepted, the button stays inactive on every rebuild, which backs up the guard in
        // onAccept.
        this.acceptButton.f_93623_ = !accepted;

        this.m_142416_(acceptButton);
    }

    /**
     * Charge les skins du joueur local et de l'adversaire.
     */
    private void loadSkins() {
        // The flag limits skin requests to one set per screen instance, even if init runs again.
        if (skinsLoading) return;
        skinsLoading = true;

        Minecraft mc = Minecraft.m_91087_();
        UUID localUuid = mc.m_91094_().m_240411_();
        String localName = mc.m_91094_().m_92546_();
        loadSkinForPlayer(localUuid, localName, true);

        // Skin adversaire seulement si UUID et nom sont connus
        if (matchData != null) {
            UUID oppUuid = matchData.getOpponentUuid();
            String oppName = matchData.getOpponentName();
            // Without both a UUID and a name, the opponent keeps the default skin chosen in
            // render.
            if (oppUuid != null && oppName != null) {
                loadSkinForPlayer(oppUuid, oppName, false);
            }
        }
    }

    /**
     * Charge le skin d'un joueur specifique
     */
    private void loadSkinForPlayer(UUID uuid, String name, boolean isLocal) {
        Minecraft mc = Minecraft.m_91087_();
        GameProfile profile = new GameProfile(uuid, name);

        // Utiliser le SkinManager pour charger le skin
        mc.m_91109_().m_118817_(profile, (type, textureLocation, profileTexture) -> {
            if (type == MinecraftProfileTexture.Type.SKIN) {
                if (isLocal) {
                    localPlayerSkin = textureLocation;
                    LOGGER.debug("Loaded local player skin: {}", textureLocation);
                } else {
                    opponentSkin = textureLocation;
                    LOGGER.debug("Loaded opponent skin: {}", textureLocation);
                }
            }
        }, true); // true = require secure profile to get skin data
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // tickCount drives both the one-second countdown and the pulse animations.
        tickCount++;

        // Animation d'entrée (0 -> 1 en 1 seconde)
        if (animationProgress < 1f) {
            // 0.05 per tick reaches 1 after 20 ticks, so the slide-in lasts one second.
            animationProgress = Math.min(1f, animationProgress + 0.05f);
        }

        // Countdown tick (toutes les secondes = toutes les 20 ticks)
        if (!accepted && tickCount % 20 == 0 && countdownSeconds > 0) {
            // This only runs while the value is above zero, so onTimeout fires once, on the tick
            // that reaches zero. Accepting freezes the countdown.
            countdownSeconds--;
            updateAcceptButton();

            // Auto-decline if countdown reaches 0
            if (countdownSeconds <= 0) {
                onTimeout();
            }
        }
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Base overlay
        guiGraphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xE0000000);

        int centerX = this.f_96543_ / 2;
        int centerY = this.f_96544_ / 2 - 30;

        // Animation slide-in (0 -> 1)
        float anim = animationProgress;
        // The offsets start at -200 and +200 px and shrink to 0; at anim 0.5 each card sits 100 px
        // further out.
        int leftOffset  = (int)((1f - anim) * -200);
        int rightOffset = (int)((1f - anim) * 200);

        Minecraft mc = Minecraft.m_91087_();
        String yourName = mc.m_91094_().m_92546_();
        // ELO du joueur depuis le profil (0 si inconnu)
        UserInfo selfInfo = NetworkManager.getSelfUser();
        int yourElo = (selfInfo != null) ? selfInfo.elo : 0;
        String opponentName = (matchData != null) ? matchData.getOpponentName() : "???";
        int opponentElo = (matchData != null) ? matchData.getOpponentElo() : 0;

        // === Joueurs : faces de skins centrees horizontalement ===
        int headSize = 48;
        int spacing  = 100;
        // Once the slide-in ends, the card centres sit 100 px either side of the screen centre.
        int leftX  = centerX - spacing + leftOffset;
        int rightX = centerX + spacing + rightOffset;

        // YOU - face du skin local
        ResourceLocation yourSkin = (localPlayerSkin != null)
                ? localPlayerSkin
                : DefaultPlayerSkin.m_118627_(mc.m_91094_().m_240411_());
        renderPlayerCard(guiGraphics, leftX, centerY, headSize, yourName, yourElo, COLOR_GREEN, true, yourSkin);

        // VS - separateur stylise au centre
        // Animation pulse
        guiGraphics.m_280168_().m_85836_();
        guiGraphics.m_280168_().m_252880_(centerX, centerY + headSize / 2, 0);
        // The scale swings between 2.4 and 2.6, with a full cycle about every 63 ticks (2π / 0.1).
        float scale = 2.5f + (float)Math.sin(tickCount * 0.1) * 0.1f;
        guiGraphics.m_280168_().m_85841_(scale, scale, 1f);
        guiGraphics.m_280137_(this.f_96547_, "VS", 0, -5, COLOR_VS);
        guiGraphics.m_280168_().m_85849_();

        // OPPONENT - skin par defaut tant que le skin async n'a pas charge
        UUID oppUuid = (matchData != null) ? matchData.getOpponentUuid() : null;
        // The fallback order is the loaded skin, then the default for the opponent's UUID, then
        // the generic default when no UUID is known.
        ResourceLocation oppSkinTex = (opponentSkin != null)
                ? opponentSkin
                : (oppUuid != null)
                ? DefaultPlayerSkin.m_118627_(oppUuid)
                : DefaultPlayerSkin.m_118626_();
        renderPlayerCard(guiGraphics, rightX, centerY, headSize, opponentName, opponentElo, COLOR_RED, false, oppSkinTex);

        // === MATCH FOUND! ===
        guiGraphics.m_280168_().m_85836_();
        // The title is drawn at y 40 with a 1.5x scale, inside push and pop so later text keeps
        // normal size.
        guiGraphics.m_280168_().m_252880_(centerX, 40, 0);
        guiGraphics.m_280168_().m_85841_(1.5f, 1.5f, 1f);
        guiGraphics.m_280653_(this.f_96547_, Component.m_237115_("lwranked.match.found"),
                0, 0, COLOR_GOLD);
        guiGraphics.m_280168_().m_85849_();

        // === Countdown (<= 10s) ===
        if (countdownSeconds <= 10 && !accepted) {
            // |sin| goes from 0 to 1 and back, so the colour swings between red and gold about
            // every 16 ticks (π / 0.2).
            float pulse = (float)Math.abs(Math.sin(tickCount * 0.2));
            int warningColor = blendColors(COLOR_RED, COLOR_GOLD, pulse);

            guiGraphics.m_280653_(this.f_96547_,
                    Component.m_237110_("lwranked.match.countdown", String.valueOf(countdownSeconds)),
                    centerX, this.f_96544_ - 80, warningColor);
        }

        // Super is called last so the accept button draws on top of the overlay and the cards.
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    /**
     * Carte d'un joueur : cadre colore, face du skin, nom et ELO en dessous,
     * label "YOU" au-dessus pour le joueur local.
     */
    private void renderPlayerCard(GuiGraphics g, int cx, int top, int headSize, String name, int elo, int borderColor, boolean isYou, ResourceLocation skinTexture) {
        // The frame is the head area grown by borderPad on each side; with headSize 48 it is 56 px
        // wide.
        int borderPad = 4;
        // Fond/halo
        g.m_280509_(cx - headSize / 2 - borderPad, top - borderPad,
                cx + headSize / 2 + borderPad, top + headSize + borderPad,
                borderColor);
        // Fond derriere la tete
        g.m_280509_(cx - headSize / 2, top, cx + headSize / 2, top + headSize, 0xFF3C3C3C);

        int faceX = cx - headSize / 2;
        int faceY = top;
        drawFaceFromTexture(g, skinTexture, faceX, faceY, headSize);

        // Nom + ELO sous la tete
        int textY = top + headSize + borderPad + 8;
        g.m_280137_(this.f_96547_, name, cx, textY, COLOR_WHITE);
        textY += 12;
        String eloStr = elo + " ELO";
        g.m_280137_(this.f_96547_, eloStr, cx, textY, COLOR_GOLD);

        // Label YOU au-dessus
        int labelY = top - borderPad - 12;
        if (isYou) {
            g.m_280653_(this.f_96547_, Component.m_237115_("lwranked.match.you"), cx, labelY, COLOR_GREEN);
        }
    }

    /**
     * Blit de la tete 8x8 depuis la texture de skin (64x64).
     * Source face = (8,8,8,8), overlay = (40,8,8,8), etiree a dstSize px.
     */
    private void drawFaceFromTexture(GuiGraphics g, ResourceLocation texture, int dx, int dy, int dstSize) {
        // Face : region source 8x8 en (8,8) d'une texture 64x64
        g.m_280411_(texture, dx, dy, dstSize, dstSize,
                8f, 8f, 8, 8, 64, 64);
        // Overlay (layer hat) dessine par-dessus
        g.m_280411_(texture, dx, dy, dstSize, dstSize,
                40f, 8f, 8, 8, 64, 64);
    }

    /**
     * Mélange deux couleurs RGB (résultat opaque)
     */
    private int blendColors(int color1, int color2, float ratio) {
        // Alpha is dropped from both inputs. A ratio of 0 gives color1 and 1 gives color2; red
        // 0xFFFF5555 and gold 0xFFFFD700 at 0.5 give 0xFFFF962A.
        int r1 = (color1 >> 16) & 0xFF;
        int g1 = (color1 >> 8) & 0xFF;
        int b1 = color1 & 0xFF;

        int r2 = (color2 >> 16) & 0xFF;
        int g2 = (color2 >> 8) & 0xFF;
        int b2 = color2 & 0xFF;

        int r = (int)(r1 + (r2 - r1) * ratio);
        int g = (int)(g1 + (g2 - g1) * ratio);
        int b = (int)(b1 + (b2 - b1) * ratio);

        return (0xFF << 24) | (r << 16) | (g << 8) | b;
    }

    public void updateCountdown(int seconds) {
        // Serveur peut envoyer un countdown différent, mais timeout client reste 30s
        // On synchronise seulement si la valeur est plus petite
        if (seconds < countdownSeconds) {
            countdownSeconds = seconds;
            updateAcceptButton();
            // Reaching zero here declines as the tick would, which stops counting at zero.
            if (!accepted && countdownSeconds <= 0) {
                onTimeout();
            }
        }
    }

    private void onAccept() {
        if (accepted) return; // Éviter double-clic

        LOGGER.info("Player accepted the match");
        accepted = true;
        updateAcceptButton();

        // Send MATCH_ACCEPT to server
        MatchStateMachine.acceptMatch();
    }

    private void onTimeout() {
        LOGGER.warn("Match accept timeout - auto-declining");

        // Envoi de MATCH_DECLINE au serveur
        if (matchData != null && matchData.getMatchId() != null) {
            JsonObject payload = new JsonObject();
            payload.addProperty("matchId", matchData.getMatchId());
            NetworkManager.send("MATCH_DECLINE", payload);
            LOGGER.info("Sent MATCH_DECLINE for matchId={}", matchData.getMatchId());
        }

        // Retour au menu principal
        Minecraft mc = Minecraft.m_91087_();
        mc.execute(() -> {
            // The reset runs before the screen change, so the title screen starts with a reset
            // state machine.
            MatchStateMachine.reset();
            mc.m_91152_(new RankedTitleScreen());
        });
    }

    @Override
    public boolean m_6913_() {
        return false; // Echap ne ferme pas l'ecran
    }

    @Override
    public boolean m_7043_() {
        // Ne met pas le jeu en pause
        return false;
    }

    @Override
    public void m_7379_() {
        // Only allow closing if not in FOUND state
        if (MatchStateMachine.getState() != MatchStateMachine.State.FOUND) {
            super.m_7379_();
        }
        // Prevent close during FOUND state
    }
}
