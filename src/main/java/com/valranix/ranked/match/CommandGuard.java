package com.valranix.ranked.match;

import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Bloque l'execution de certaines commandes "vanilla" pendant un match classe
 * (ex: /seed).
 *
 * Cancel {@link CommandEvent} pour toute commande de la liste noire.
 */
@Mod.EventBusSubscriber(modid = "lwranked", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CommandGuard {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Liste noire des commandes bloquees pendant un match (noms en minuscules).
     */
    private static final Set<String> BLOCKED_COMMANDS = Set.of(
            "seed"
    );

    /**
     * Throttle anti-spam : au plus un message au joueur par intervalle.
     */
    private static final long NOTICE_COOLDOWN_MS = 2000L;
    private static volatile long lastNoticeMs = 0L;

    private CommandGuard() {}

    @SubscribeEvent
    public static void onCommand(CommandEvent event) {
        // Outside a ranked match every command passes untouched, so the blacklist only applies
        // while the state machine reports a ranked match.
        if (!MatchStateMachine.isInRankedMatch()) return;

        // Nom racine de la commande (ex: "/seed world" -> "seed")
        String root = rootCommandName(event);
        if (root == null) return;

        if (BLOCKED_COMMANDS.contains(root)) {
            event.setCanceled(true);
            LOGGER.info("[LWRanked] Commande /{} refusee pendant un match classe", root);
            notifyPlayer(root);
        }
    }

    /**
     * Returns null when nothing was parsed, for example with an unknown command, so such input is
     * never blocked here.
     */
    private static String rootCommandName(CommandEvent event) {
        List<? extends ParsedCommandNode<?>> nodes = event.getParseResults().getContext().getNodes();
        if (nodes.isEmpty()) return null;
        // Locale.ROOT keeps lowercasing the same in every locale, so it matches the lowercase
        // names in the blacklist.
        return nodes.get(0).getNode().getName().toLowerCase(Locale.ROOT);
    }

    private static void notifyPlayer(String command) {
        long now = System.currentTimeMillis();
        // Every attempt is still cancelled; only the chat notice is throttled. Attempts at 0, 1500
        // and 2100 ms give notices at 0 and 2100 ms only, because a skipped attempt does not move
        // lastNoticeMs.
        if (now - lastNoticeMs < NOTICE_COOLDOWN_MS) return;
        lastNoticeMs = now;

        // Message envoye sur le thread client
        Minecraft mc = Minecraft.m_91087_();
        mc.execute(() -> {
            if (mc.f_91074_ != null) {
                mc.f_91074_.m_5661_(Component.m_237110_("lwranked.error.command_blocked", command), false);
            }
        });
    }
}
