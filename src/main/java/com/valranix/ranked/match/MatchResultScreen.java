package com.valranix.ranked.match;

import com.valranix.ranked.client.screen.RankedTitleScreen;
import com.valranix.ranked.client.screen.TournamentClientState;
import com.valranix.ranked.client.screen.TournamentLobbyScreen;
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
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

/**
 * Écran affiché à la fin d'un match.
 *
 * Affiche : résultat, changement ELO, statistiques.
 * Boutons : Retour au Menu (quitte la partie + supprime le monde),
 * et Retour au Tournoi pendant un tournoi.
 */
public class MatchResultScreen extends Screen {

    /**
     * Colours are ARGB with a full alpha byte, so text and frames are drawn fully opaque.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    // Couleurs
    private static final int COLOR_WHITE = 0xFFFFFFFF;
    private static final int COLOR_GOLD = 0xFFFFD700;
    private static final int COLOR_RED = 0xFFFF5555;
    private static final int COLOR_GREEN = 0xFF55FF55;
    private static final int COLOR_MUTED = 0xFFAAAAAA;

    // Données du match
    private final String result;
    private final int eloChange;
    private final long matchDurationMs;
    private final int luckyBlocksOpened;
    private final int deaths;
    @Nullable private final String opponentName;
    @Nullable private final UUID opponentUuid;
    @Nullable private final String worldName;

    // Skins
    @Nullable private ResourceLocation localPlayerSkin = null;
    @Nullable private ResourceLocation opponentSkin = null;
    private boolean skinsLoading = false;

    /**
     * result is expected to be one of "WIN", "LOSS", "FORFEIT_WIN" or "FORFEIT_LOSS". Any other
     * value shows the generic title in white and is drawn as a loss.
     */
    public MatchResultScreen(String result, int eloChange, long matchDurationMs,
                             int luckyBlocksOpened, int deaths,
                             @Nullable String opponentName, @Nullable UUID opponentUuid,
                             @Nullable String worldName) {
        super(Component.m_237115_("lwranked.result.title"));
        this.result = result;
        this.eloChange = eloChange;
        this.matchDurationMs = matchDurationMs;
        this.luckyBlocksOpened = luckyBlocksOpened;
        this.deaths = deaths;
        this.opponentName = opponentName;
        this.opponentUuid = opponentUuid;
        this.worldName = worldName;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        // Charger les skins des joueurs
        loadSkins();

        int centerX = this.f_96543_ / 2;
        int bottomY = this.f_96544_ - 40;

        // Vérifier si le joueur est dans un tournoi
        String tournamentId = TournamentClientState.getCurrentTournamentId();

        // The tournament id is read once, when the buttons are built. The button then keeps that
        // id even if the client state changes later.
        if (tournamentId != null) {
            // Pendant un tournoi : afficher "Retour au Tournoi" et "Retour au Menu"
            this.m_142416_(Button.m_253074_(
                Component.m_237115_("lwranked.result.back_to_tournament"),
                button -> exitToTournament(tournamentId)
            ).m_252987_(centerX - 155, bottomY, 150, 20).m_253136_());

            this.m_142416_(Button.m_253074_(
                Component.m_237115_("lwranked.result.back_to_menu"),
                button -> exitToMenu()
            ).m_252987_(centerX + 5, bottomY, 150, 20).m_253136_());
        } else {
            // Hors tournoi : afficher uniquement "Retour au Menu"
            this.m_142416_(Button.m_253074_(
                Component.m_237115_("lwranked.result.back_to_menu"),
                button -> exitToMenu()
            ).m_252987_(centerX - 75, bottomY, 150, 20).m_253136_());
        }
    }

    /**
     * Charge les skins du joueur local et de l'adversaire.
     */
    private void loadSkins() {
        // The build method can run more than once for the same screen. This flag limits skin
        // requests to one per instance.
        if (skinsLoading) return;
        skinsLoading = true;

        Minecraft mc = Minecraft.m_91087_();

        // Skin du joueur local
        UUID localUuid = mc.m_91094_().m_240411_();
        String localName = mc.m_91094_().m_92546_();
        loadSkinForPlayer(localUuid, localName, true);

        // Skin de l'adversaire
        if (opponentUuid != null && opponentName != null) {
            loadSkinForPlayer(opponentUuid, opponentName, false);
        }
    }

    /**
     * Charge le skin d'un joueur via le SkinManager de Minecraft.
     */
    private void loadSkinForPlayer(UUID uuid, String name, boolean isLocal) {
        Minecraft mc = Minecraft.m_91087_();

        // Créer un GameProfile pour le chargement
        GameProfile profile = new GameProfile(uuid, name);

        // Récupérer le skin via SkinManager
        mc.m_91109_().m_118817_(profile, (type, sourceLocation, textureMetadata) -> {
            // Only the skin texture is kept. Other texture types reported for the profile are
            // ignored.
            if (type == MinecraftProfileTexture.Type.SKIN) {
                if (isLocal) {
                    localPlayerSkin = sourceLocation;
                    LOGGER.debug("Loaded local player skin: {}", sourceLocation);
                } else {
                    opponentSkin = sourceLocation;
                    LOGGER.debug("Loaded opponent skin: {}", sourceLocation);
                }
            }
        }, true);
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Fond semi-transparent
        guiGraphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xC0000000);

        Minecraft mc = Minecraft.m_91087_();
        int centerX = this.f_96543_ / 2;
        int y = 40;

        // Titre résultat (grand)
        Component resultText = getResultText();
        int resultColor = getResultColor();
        
        // The title is scaled 2x around its own origin. It is drawn at (0,0) after translating to
        // (centerX, y), so it stays centred on centerX. The pop restores the unscaled pose for
        // everything drawn after it.
        guiGraphics.m_280168_().m_85836_();
        guiGraphics.m_280168_().m_252880_(centerX, y, 0.0F);
        guiGraphics.m_280168_().m_85841_(2.0f, 2.0f, 1.0f);
        guiGraphics.m_280653_(this.f_96547_, resultText, 0, 0, resultColor);
        guiGraphics.m_280168_().m_85849_();

        y += 40;

        // Changement ELO (avec couleur)
        String eloStr = (eloChange >= 0 ? "+" : "") + eloChange + " ELO";
        int eloColor = eloChange >= 0 ? COLOR_GREEN : COLOR_RED;
        guiGraphics.m_280137_(this.f_96547_, eloStr, centerX, y, eloColor);

        y += 30;

        // Duel visuel (têtes des joueurs)
        int headSize = 32;
        int spacing = 80;

        // Tête du joueur local à gauche
        ResourceLocation yourSkin = localPlayerSkin != null ? localPlayerSkin : DefaultPlayerSkin.m_118627_(mc.m_91094_().m_240411_());
        // The opponent's fallback is derived from the UUID when one is known, otherwise the
        // generic default skin is used.
        ResourceLocation oppSkin = opponentSkin != null ? opponentSkin : (opponentUuid != null ? DefaultPlayerSkin.m_118627_(opponentUuid) : DefaultPlayerSkin.m_118626_());
        
        // Border colours mirror each other: the winner is green and the loser red. A draw or
        // unknown result counts as a loss for the local player.
        int yourBorderColor = isWin() ? COLOR_GREEN : COLOR_RED;
        renderPlayerHead(guiGraphics, centerX - spacing, y, headSize, yourSkin, yourBorderColor);

        // "VS" au centre
        guiGraphics.m_280137_(this.f_96547_, "VS", centerX, y + headSize / 2 - 4, COLOR_MUTED);

        // Tête de l'adversaire à droite
        int oppBorderColor = isWin() ? COLOR_RED : COLOR_GREEN;
        renderPlayerHead(guiGraphics, centerX + spacing, y, headSize, oppSkin, oppBorderColor);

        y += headSize + 10;

        // Noms des joueurs sous les têtes
        String yourName = mc.m_91094_().m_92546_();
        guiGraphics.m_280137_(this.f_96547_, yourName, centerX - spacing, y, COLOR_WHITE);
        
        // With no opponent name the head is still drawn, but no label goes under it.
        if (opponentName != null) {
            guiGraphics.m_280137_(this.f_96547_, opponentName, centerX + spacing, y, COLOR_WHITE);
        }

        y += 40;

        // Statistiques du match
        String timeStr = formatDuration(matchDurationMs);
        guiGraphics.m_280653_(this.f_96547_, Component.m_237110_("lwranked.result.stats.time", timeStr), centerX, y, COLOR_MUTED);
        y += 15;
        
        guiGraphics.m_280653_(this.f_96547_, Component.m_237110_("lwranked.result.stats.lucky_blocks", luckyBlocksOpened), centerX, y, COLOR_MUTED);
        y += 15;
        
        guiGraphics.m_280653_(this.f_96547_, Component.m_237110_("lwranked.result.stats.deaths", deaths), centerX, y, COLOR_MUTED);

        // Drawn last so the buttons appear on top of the stats.
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    /**
     * Rend une tête de joueur avec cadre coloré.
     */
    private void renderPlayerHead(GuiGraphics guiGraphics, int x, int y, int size, ResourceLocation skin, int borderColor) {
        // x is the head's horizontal centre. With size 32 and x = 100, the head spans 84..116 and
        // the frame spans 82..118.
        int halfSize = size / 2;
        int border = 2;

        // Cadre autour de la tête
        guiGraphics.m_280509_(x - halfSize - border, y - border,
                        x + halfSize + border, y + size + border,
                        borderColor);

        // Fond sombre
        guiGraphics.m_280509_(x - halfSize, y, x + halfSize, y + size, 0xFF3C3C3C);

        // Tête du joueur (face du skin)
        guiGraphics.m_280411_(skin, x - halfSize, y, size, size, 8.0F, 8.0F, 8, 8, 64, 64);
        // Second layer (overlay)
        guiGraphics.m_280411_(skin, x - halfSize, y, size, size, 40.0F, 8.0F, 8, 8, 64, 64);
    }

    /**
     * Retourne le texte du résultat.
     */
    private Component getResultText() {
        return switch (result) {
            case "WIN" -> Component.m_237115_("lwranked.result.victory");
            case "LOSS" -> Component.m_237115_("lwranked.result.defeat");
            case "FORFEIT_WIN" -> Component.m_237115_("lwranked.result.forfeit_win");
            case "FORFEIT_LOSS" -> Component.m_237115_("lwranked.result.forfeit_loss");
            default -> Component.m_237115_("lwranked.result.title");
        };
    }

    /**
     * Retourne la couleur du résultat.
     */
    private int getResultColor() {
        return switch (result) {
            case "WIN", "FORFEIT_WIN" -> COLOR_GOLD;
            case "LOSS", "FORFEIT_LOSS" -> COLOR_RED;
            default -> COLOR_WHITE;
        };
    }

    /**
     * Vérifie si le joueur a gagné.
     */
    private boolean isWin() {
        return "WIN".equals(result) || "FORFEIT_WIN".equals(result);
    }

    /**
     * Formate une durée en ms vers "M:SS", ou "Ns" sous une minute.
     */
    private String formatDuration(long ms) {
        // Integer division truncates. 125 000 ms gives "2:05", 45 900 ms gives "45s", and anything
        // under one second gives "0s".
        long seconds = ms / 1000;
        long minutes = seconds / 60;
        seconds = seconds % 60;

        if (minutes > 0) {
            return String.format("%d:%02d", minutes, seconds);
        } else {
            return String.format("%ds", seconds);
        }
    }

    /**
     * Retourne au menu principal :
     * 1. Quitte la partie et supprime le monde de ranked
     * 2. Ouvre le RankedTitleScreen
     * 3. Réinitialise le state machine
     */
    private void exitToMenu() {
        Minecraft mc = Minecraft.m_91087_();

        // 1. Quitter le monde et supprimer la copie temporaire
        WorldCreator.leaveAndDeleteRankedWorld(worldName);

        // 2. Ouvrir le RankedTitleScreen
        mc.m_91152_(new RankedTitleScreen());

        // 3. Réinitialiser le state machine
        MatchStateMachine.reset();
    }

    /**
     * Retourne au lobby de tournoi :
     * 1. Quitte la partie et supprime le monde de ranked
     * 2. Ouvre le TournamentLobbyScreen
     * 3. Réinitialise le state machine
     */
    private void exitToTournament(String tournamentId) {
        Minecraft mc = Minecraft.m_91087_();

        // 1. Quitter le monde et supprimer la copie temporaire
        WorldCreator.leaveAndDeleteRankedWorld(worldName);

        // 2. Ouvrir le TournamentLobbyScreen
        mc.m_91152_(new TournamentLobbyScreen(tournamentId));

        // 3. Réinitialiser le state machine
        MatchStateMachine.reset();
    }

    @Override
    public boolean m_6913_() {
        return true;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
