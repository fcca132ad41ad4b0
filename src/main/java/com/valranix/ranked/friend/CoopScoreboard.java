package com.valranix.ranked.friend;

import com.valranix.ranked.compat.LuckyTweaksDeathBridge;
import com.valranix.ranked.compat.ModsPresent;
import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Per-session death counter shown on the co-op player list (Tab).
 *
 * The objective lives in the host world's scoreboard: it is installed when the host opens
 * its world and removed when the session ends.
 *
 * Deaths are counted through LuckyTweaksDeathBridge when it is available, otherwise on
 * LivingDeathEvent.
 */
@Mod.EventBusSubscriber(modid = "lwranked", value = Dist.CLIENT)
public final class CoopScoreboard {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Name of the death-count objective. */
    private static final String OBJECTIVE_NAME = "lwr_coop_deaths";

    /** PlayerRevive's bled-out damage type; such deaths are not counted on LivingDeathEvent. */
    private static final ResourceLocation BLED_TO_DEATH =
        new ResourceLocation("playerrevive", "bled_to_death");

    /** True once deaths are counted through the LuckyTweaks bridge. */
    private static boolean fellListenerRegistered = false;

    private CoopScoreboard() {}

    /**
     * Creates the death objective if needed, shows it in the player list and gives every
     * online player a row. Runs on the server thread.
     */
    public static void install(MinecraftServer server) {
        Scoreboard scoreboard = server.m_129896_();
        // An existing objective is reused, so installing again keeps the counts already recorded.
        Objective objective = scoreboard.m_83477_(OBJECTIVE_NAME);
        if (objective == null) {
            // deathCount is vanilla's own criterion.
            objective = scoreboard.m_83436_(OBJECTIVE_NAME, ObjectiveCriteria.f_83588_,
                Component.m_237115_("lwranked.coop.deaths_objective"),
                ObjectiveCriteria.RenderType.INTEGER);
        }
        // Tab-list slot (0; 1 is the sidebar): the criterion only counts, the slot shows.
        scoreboard.m_7136_(0, objective);

        // Give players already online a row at 0.
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            ensureRow(scoreboard, objective, player);
        }

        // Registered after the objective exists. Deaths counted by the bridge would otherwise find
        // no objective and be dropped.
        registerFellListener();

        LOGGER.info("[Coop] Tableau des morts installe");
    }

    /** Remove the tab-list slot and the objective when the host's session ends. */
    public static void uninstall(MinecraftServer server) {
        Scoreboard scoreboard = server.m_129896_();
        Objective objective = scoreboard.m_83477_(OBJECTIVE_NAME);
        // Nothing is installed, so there is nothing to remove. Removing the objective also drops
        // every player's row.
        if (objective == null) return;
        scoreboard.m_83502_(objective);
        LOGGER.info("[Coop] Tableau des morts retire");
    }

    /**
     * Give a joining player a row on the objective and tell them the lives rule.
     */
    @SubscribeEvent
    public static void onPlayerJoin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Only the hosting client's integrated server keeps this scoreboard.
        if (!isHostedCoop()) return;
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        Scoreboard scoreboard = server.m_129896_();
        Objective objective = scoreboard.m_83477_(OBJECTIVE_NAME);
        if (objective == null) return; // No session installed yet: the install scans everyone anyway.
        ensureRow(scoreboard, objective, player);
        CoopManager.announceLivesRuleTo(player);
    }

    /**
     * Lowest priority with receiveCanceled runs this after every other handler, and also for
     * events another handler cancelled.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!isHostedCoop()) return;
        // With the bridge registered, it counts the deaths; only unlimited-lives sessions
        // stay on this event.
        if (fellListenerRegistered && !CoopManager.isUnlimitedLivesSession()) return;

        // Spectators and creative players do not count.
        if (player.m_5833_() || player.m_7500_()) return;
        // Bled-out deaths from PlayerRevive are not counted on this path.
        if (isBledToDeath(event.getSource())) return;

        countDeath(player);
    }

    private static boolean isBledToDeath(DamageSource source) {
        // A damage type with no registry key counts as not bled out.
        return source.m_269150_().m_203543_()
            .map(key -> BLED_TO_DEATH.equals(key.m_135782_()))
            .orElse(false);
    }

    /**
     * Adds one death to the player's row. Called from the bridge callback or the
     * LivingDeathEvent fallback.
     */
    private static void countDeath(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        Scoreboard scoreboard = server.m_129896_();
        Objective objective = scoreboard.m_83477_(OBJECTIVE_NAME);
        if (objective == null) return; // Not installed (yet).
        // A missing row is created at 0 first, so a player without a row still gets one death.
        var score = scoreboard.m_83471_(player.m_6302_(), objective);
        score.m_83392_();
    }

    private static void ensureRow(Scoreboard scoreboard, Objective objective, ServerPlayer player) {
        String name = player.m_6302_();
        // An existing row is left untouched, so rejoining does not reset a player's count.
        if (scoreboard.m_83461_(name, objective)) return;
        scoreboard.m_83471_(name, objective); // creates the row, at 0
    }

    /**
     * Subscribe once to LuckyTweaks' death arbitration, when LuckyTweaks is present.
     */
    private static void registerFellListener() {
        // Registration is attempted at most once while it succeeds. A failed attempt leaves the
        // flag false and is retried on the next install.
        if (fellListenerRegistered || !ModsPresent.LUCKYTWEAKS) return;

        fellListenerRegistered = LuckyTweaksDeathBridge.observeDeaths(deadPlayer -> {
            // The listener outlives sessions, so hosting and the lives mode are checked at each
            // death.
            if (isHostedCoop() && !CoopManager.isUnlimitedLivesSession()) {
                countDeath(deadPlayer);
            }
        });

        if (fellListenerRegistered) {
            LOGGER.info("[Coop] Morts comptees via l'arbitrage des vies partagees");
        } else {
            LOGGER.warn("[Coop] Arbitrage des morts indisponible (LuckyTweaks < 1.1.2) : comptage sur LivingDeathEvent");
        }
    }

    /**
     * Client-side read of this player's death count in the session objective;
     * -1 if the world, the objective or the player's row is not available.
     */
    public static int readSessionDeaths() {
        Minecraft mc = Minecraft.m_91087_();
        // -1 distinguishes "no data" from a real count of 0.
        if (mc.f_91073_ == null || mc.f_91074_ == null) return -1;
        Scoreboard scoreboard = mc.f_91073_.m_6188_();
        Objective objective = scoreboard.m_83477_(OBJECTIVE_NAME);
        if (objective == null) return -1;
        String name = mc.f_91074_.m_6302_();
        if (!scoreboard.m_83461_(name, objective)) return -1;
        return scoreboard.m_83471_(name, objective).m_83400_();
    }

    private static boolean isHostedCoop() {
        // Only the host side counts. A guest in a session gets false.
        return CoopManager.isInCoopSession() && CoopManager.isCoopHost();
    }
}
