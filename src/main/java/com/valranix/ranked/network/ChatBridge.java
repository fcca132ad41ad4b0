package com.valranix.ranked.network;

import com.google.gson.JsonObject;
import com.valranix.ranked.match.MatchStateMachine;
import com.mojang.logging.LogUtils;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientChatEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.slf4j.Logger;

/**
 * Pont de communication entre le HUD et le reseau pour le chat PvP IN-MATCH.
 *
 * Responsabilites :
 * - Recevoir les messages CHAT_MESSAGE du serveur
 * - Afficher les messages dans le chat du HUD avec formatage
 * - Router les saisies du joueur (evenement Forge) vers le serveur via
 *   CHAT_SEND, uniquement si MatchStateMachine.isChatEnabled()
 */
@Mod.EventBusSubscriber(modid = "lwranked", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ChatBridge {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * This is the longest content sent with CHAT_SEND. Longer input is cut to its first 256 chars,
     * so a 300-char message loses its last 44.
     */
    private static final int MAX_MESSAGE_LENGTH = 256;

    private ChatBridge() {
    }

    /**
     * Initialise le pont de messagerie.
     * Enregistre les listeners pour les messages du serveur.
     * Appelé dans FMLClientSetupEvent.
     */
    public static void init() {
        // Meant to run once. A second call would register another Forge listener instance, and
        // each instance would send the same typed message.
        LOGGER.info("Initializing ChatBridge");
        // Enregistre le handler pour les messages CHAT_MESSAGE du serveur
        NetworkManager.on("CHAT_MESSAGE", ChatBridge::handleChatMessage);
        // Enregistre les listeners Forge pour les événements de chat client
        MinecraftForge.EVENT_BUS.register(new ForgeEventHandler());
        LOGGER.info("ChatBridge initialized");
    }

    /**
     * Gère les messages CHAT_MESSAGE reçus du serveur.
     * Format attendu: { senderUuid, senderName, content }
     * Affiche le message dans le chat Minecraft avec un préfixe [Ranked]
     * Colore le nom de l'expéditeur en vert si c'est l'utilisateur local
     */
    private static void handleChatMessage(JsonObject payload) {
        try {
            // A present field holding JSON null or a non-primitive throws here. The catch below
            // logs it, and the message is dropped.
            String senderUuid = payload.has("senderUuid") ? payload.get("senderUuid").getAsString() : null;
            // A missing senderName shows as "???", and missing content shows as an empty line
            // after the name.
            String senderName = payload.has("senderName") ? payload.get("senderName").getAsString() : "???";
            String content = payload.has("content") ? payload.get("content").getAsString() : "";

            // Construit le message formaté
            MutableComponent message = Component.m_237113_("[Ranked] ")
                    .m_130940_(ChatFormatting.AQUA);

            // Détermine la couleur du nom selon l'expéditeur
            ChatFormatting nameColor = getSenderNameColor(senderUuid);

            message.m_7220_(Component.m_237113_("<" + senderName + "> ")
                    .m_130940_(nameColor));
            message.m_7220_(Component.m_237113_(content)
                    .m_130940_(ChatFormatting.WHITE));

            // Affiche dans le chat HUD
            displayChatMessage(message);
            LOGGER.debug("Displayed ranked chat message from {}: {}", senderName, content);
        } catch (Exception e) {
            LOGGER.error("Error handling CHAT_MESSAGE: {}", e.getMessage());
        }
    }

    /**
     * Détermine la couleur du nom de l'expéditeur.
     * Vert si c'est l'utilisateur local, jaune sinon.
     */
    private static ChatFormatting getSenderNameColor(@Nullable String senderUuid) {
        // Without a sender UUID the message cannot be matched to the local player, so it gets the
        // default colour.
        if (senderUuid == null) {
            return ChatFormatting.YELLOW;
        }

        try {
            Minecraft minecraft = Minecraft.m_91087_();
            if (minecraft.m_91094_() != null) {
                UUID localUuid = minecraft.m_91094_().m_240411_();
                // The comparison uses UUID.toString(), so only the lowercase hyphenated form sent
                // by the server matches.
                if (localUuid != null && localUuid.toString().equals(senderUuid)) {
                    return ChatFormatting.GREEN;
                }
            }
        } catch (Exception e) {
            // Any failure while reading the local user falls back to yellow rather than dropping
            // the message.
            LOGGER.debug("Error comparing UUID: {}", e.getMessage());
        }

        return ChatFormatting.YELLOW;
    }

    /**
     * Affiche un message dans le chat du HUD Minecraft.
     * Passe par le Gui du client, sinon par le joueur local.
     * @param message Le message Component à afficher
     */
    public static void displayChatMessage(Component message) {
        Minecraft minecraft = Minecraft.m_91087_();

        // Obtient le Gui depuis le client
        Gui gui = minecraft.f_91065_;
        // The HUD path is preferred. The player fallback is used only when the Gui or the value it
        // returns is null. With neither available, the message is not shown.
        if (gui != null && gui.m_93076_() != null) {
            gui.m_93076_().m_93785_(message);
            return;
        }

        // Fallback: utilise le joueur local pour afficher le message
        LocalPlayer player = minecraft.f_91074_;
        if (player != null) {
            player.m_5661_(message, false);
        }
    }

    /**
     * Envoie un message de chat au serveur.
     * Tronque le message à 256 caractères si nécessaire.
     * @param content Le contenu du message à envoyer
     */
    private static void sendChatMessage(String content) {
        // Tronque à la limite du protocole
        String truncated = content.length() > MAX_MESSAGE_LENGTH
                ? content.substring(0, MAX_MESSAGE_LENGTH)
                : content;

        JsonObject payload = new JsonObject();
        payload.addProperty("content", truncated);
        NetworkManager.send("CHAT_SEND", payload);
        LOGGER.debug("Sent ranked chat message: {}", truncated);
    }

    /**
     * Listener Forge pour les événements de chat du client.
     * Intercepte la saisie du joueur et la redirige vers notre pipeline de chat.
     * Uniquement actif si MatchStateMachine.isChatEnabled() == true.
     */
    private static class ForgeEventHandler {
        @SubscribeEvent
        public void onClientChat(ClientChatEvent event) {
            // Vérifie si le chat est activé pour cette phase
            if (!MatchStateMachine.isChatEnabled()) {
                // Outside chat-enabled phases, the event is left for vanilla handling.
                return; // Laisse l'événement passer
            }

            String message = event.getMessage();

            // Ignore les commandes
            if (message.startsWith("/")) {
                // Input starting with '/' always goes through vanilla handling, even during a
                // match.
                return; // Laisse l'événement passer
            }

            // Annule l'événement vanilla (le message ne s'envoie pas)
            event.setCanceled(true);

            // Envoie au serveur via notre pipeline
            sendChatMessage(message);
        }
    }

    /**
     * Appelé depuis FMLClientSetupEvent pour initialiser le ChatBridge.
     * Délègue à init().
     */
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers init() until Forge runs the queued setup work, rather than running it
        // inside the event handler.
        event.enqueueWork(ChatBridge::init);
    }
}
