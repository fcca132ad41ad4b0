package com.valranix.ranked.match;

import com.google.gson.JsonObject;
import com.valranix.ranked.network.NetworkManager;
import com.valranix.ranked.network.Protocol;
import com.mojang.logging.LogUtils;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Detects victory conditions in LWRanked matches.
 * Listens to entity death events to track boss kills and player deaths,
 * and to dimension travel events to detect when players leave the End for the Overworld.
 */
@Mod.EventBusSubscriber(modid = "lwranked", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VictoryDetector {
    /**
     * Both flags are per match and shared by all handlers; only reset() clears them.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Required number of boss kills for victory.
     */
    public static final int REQUIRED_BOSS_KILLS = 1;

    /** Whether the ranked boss has been killed in the current match */
    private static boolean bossKilled = false;

    /** Flag indicating victory has been sent to server */
    private static boolean victorySent = false;

    private VictoryDetector() {
        // Utility class - prevent instantiation
    }

    /**
     * Reset detector state for a new match.
     */
    public static void reset() {
        // Both flags must be cleared together. A stale bossKilled would let the first End exit of
        // the next match claim victory at once, and a stale victorySent would block every claim.
        bossKilled = false;
        victorySent = false;
        LOGGER.info("VictoryDetector reset for new match");
    }

    /**
     * Get the current boss kill state.
     * @return true if a ranked boss has been killed
     */
    public static boolean isBossKilled() {
        return bossKilled;
    }

    /**
     * Get the number of bosses killed.
     * This is 0 or 1.
     *
     * @return 1 if boss killed, 0 otherwise
     */
    public static int getDragonsKilled() {
        // Derived from the single flag, so it never exceeds 1.
        return bossKilled ? 1 : 0;
    }

    /**
     * Check if victory has been sent to the server.
     * @return true if a victory message was sent
     */
    public static boolean isVictorySent() {
        return victorySent;
    }

    // ==================== EVENT HANDLERS ====================

    /**
     * Handle entity death events.
     * Tracks boss kills and player deaths.
     * Only processes events during active ranked matches.
     *
     * @param event The death event
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // Ignore if not in a ranked match
        if (!MatchStateMachine.isInRankedMatch()) {
            // Outside a ranked match nothing is counted: deaths, boss kills and travel are all
            // dropped.
            return;
        }

        LivingEntity entity = event.getEntity();

        // Check for ranked boss entity kill
        if (isRankedBoss(entity)) {
            handleBossKill();
            // A boss death returns here, so the player-death branch below never runs for the same
            // entity.
            return;
        }

        // Check for player death
        if (entity instanceof ServerPlayer serverPlayer) {
            // Only track the local player
            if (isLocalPlayer(serverPlayer)) {
                handlePlayerDeath();
            }
        }
    }

    /**
     * Check if the entity is a ranked boss.
     * Only counts the vanilla Ender Dragon (custom dragon variants are ignored).
     *
     * @param entity The entity to check
     * @return true if this is the ranked boss being fought
     */
    private static boolean isRankedBoss(LivingEntity entity) {
        // instanceof is only a first filter. The exact type check below then rejects subclasses
        // that are registered under their own entity type.
        if (!(entity instanceof EnderDragon)) {
            return false;
        }

        // Vanilla dragons are always valid
        if (entity.m_6095_() == EntityType.f_20565_) {
            LOGGER.debug("Detected vanilla EnderDragon boss death");
            return true;
        }

        // Other dragon entity types are not counted
        ResourceLocation registryName = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        // Logged at info so that ignored dragon deaths can be seen when a match does not end as
        // expected.
        LOGGER.info("Ignoring non-vanilla dragon entity death: {}", registryName);
        return false;
    }

    /**
     * Handle entity travel to dimension events.
     * Detects when a player returns from the End to the Overworld.
     * Only processes events during active ranked matches.
     *
     * @param event The dimension travel event
     */
    @SubscribeEvent
    public static void onEntityTravelToDimension(EntityTravelToDimensionEvent event) {
        // Ignore if not in a ranked match
        if (!MatchStateMachine.isInRankedMatch()) {
            return;
        }

        if (!(event.getEntity() instanceof ServerPlayer serverPlayer)) {
            return;
        }

        // Only track the local player
        if (!isLocalPlayer(serverPlayer)) {
            return;
        }

        // Check if player is traveling from End to Overworld
        ResourceKey<Level> currentDim = serverPlayer.m_9236_().m_46472_();
        // The player's level is read before the travel happens, so currentDim is still the
        // departure level; the event carries the destination.
        ResourceKey<Level> targetDim = event.getDimension();

        // Only this one departure and destination pair passes. Every other travel, including
        // travel in the opposite direction, is dropped.
        if (currentDim != Level.f_46430_ || targetDim != Level.f_46428_) {
            return;
        }

        // Player is exiting the End
        handleEndPortalExit();
    }

    /**
     * Handle boss kill (Ender Dragon).
     * Sends DRAGON_KILLED (and TRIGON_KILLED outside the retired standard mode) to the server.
     */
    private static void handleBossKill() {
        // Repeat dragon deaths in one match send nothing, so the server gets DRAGON_KILLED at most
        // once between resets.
        if (bossKilled) {
            LOGGER.debug("Boss already killed this match, ignoring extra dragon death");
            return;
        }

        // Set before any send, so a throwing send still leaves the kill recorded.
        bossKilled = true;
        // Sync MatchStats with the boss kill
        MatchStats.dragonKills = 1L;
        LOGGER.info("Ranked boss (Ender Dragon) killed");

        // One timestamp is shared by both messages so they carry the same kill time.
        long timestamp = System.currentTimeMillis();

        JsonObject dragonPayload = new JsonObject();
        dragonPayload.addProperty("timestamp", timestamp);
        dragonPayload.addProperty("dragonNumber", 1);
        NetworkManager.send("DRAGON_KILLED", dragonPayload);

        // Non-standard modes also send TRIGON_KILLED.
        String currentMode = getCurrentMatchMode();
        // The mode is upper-cased, or "EXTENDED" when there is no match or no mode.
        if (!Protocol.isRetiredStandardMode(currentMode)) {
            JsonObject trigonPayload = new JsonObject();
            trigonPayload.addProperty("timestamp", timestamp);
            NetworkManager.send("TRIGON_KILLED", trigonPayload);
        }

        // Show boss defeated message on the client thread
        Minecraft.m_91087_().execute(() -> {
            // Runs later on the client executor. The null check skips the message if the field is
            // empty by then.
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ != null) {
                mc.f_91074_.m_5661_(
                    Component.m_237115_("lwranked.match.boss_defeated"),
                    false
                );
            }
        });
    }

    /**
     * Handle player death.
     * Increments the local player's death counter.
     */
    private static void handlePlayerDeath() {
        // Incremented here but read again inside the lambda, so the message shows the count at
        // display time. After rapid deaths this can be higher than this death's number.
        MatchStats.deaths++;
        LOGGER.info("Player died. Total deaths: {}", MatchStats.deaths);

        // Show death count on the client thread
        Minecraft.m_91087_().execute(() -> {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ != null) {
                mc.f_91074_.m_5661_(
                    Component.m_237113_("[LWRanked] Mort #" + MatchStats.deaths),
                    false
                );
            }
        });
    }

    /**
     * Handle player exiting the End through the portal.
     * Checks if the boss kill is completed and claims victory if so.
     */
    private static void handleEndPortalExit() {
        // Only one claim per match; later exits return before showing any message.
        if (victorySent) {
            LOGGER.debug("Victory already sent, ignoring portal exit");
            return;
        }

        // An exit without the kill sends nothing and leaves victorySent false, so an exit after a
        // later kill can still claim.
        if (!bossKilled) {
            LOGGER.info("Portal exit without the boss kill, no victory");
            Minecraft.m_91087_().execute(() -> {
                Minecraft mc = Minecraft.m_91087_();
                if (mc.f_91074_ != null) {
                    mc.f_91074_.m_5661_(
                        Component.m_237115_("lwranked.match.boss_required"),
                        false
                    );
                }
            });
            return;
        }

        // Victory! Send to server
        victorySent = true;

        // victorySent is already true at this point, so a send that throws still blocks further
        // claims until reset().
        JsonObject data = new JsonObject();
        // Send 0 as placeholder
        data.addProperty("finalTimeMs", 0L);
        // Fixed at 1 because this point is reached only when bossKilled is true.
        data.addProperty("dragonsKilled", 1);
        data.addProperty("deaths", MatchStats.deaths);

        // Send standard vs extended victory message based on the current mode
        String currentMode = getCurrentMatchMode();
        // The same mode test as in handleBossKill picks the message type, so the kill and victory
        // messages agree for a given mode.
        String protocolType = Protocol.isRetiredStandardMode(currentMode)
            ? "VICTORY_STANDARD"
            : "VICTORY_EXTENDED";

        NetworkManager.send(protocolType, data);
        LOGGER.info("Victory claimed: mode={}, deaths={}", currentMode, MatchStats.deaths);

        // Display victory message on the client thread
        Minecraft.m_91087_().execute(() -> {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ != null) {
                mc.f_91074_.m_5661_(
                    Component.m_237115_("lwranked.match.victory_claimed"),
                    false
                );
            }
        });
    }

    // ==================== HELPERS ====================

    /**
     * Check if the server player is the local player.
     *
     * @param serverPlayer The server player
     * @return true if this is the local player
     */
    private static boolean isLocalPlayer(ServerPlayer serverPlayer) {
        try {
            Minecraft mc = Minecraft.m_91087_();
            if (mc == null) {
                return false;
            }

            // Use the logged-in user's profile id
            UUID localUuid = mc.m_91094_().m_240411_();

            // Fallback: the client player's UUID
            if (localUuid == null) {
                // Reached only when the first id is null; with no fallback either, the player
                // counts as not local.
                if (mc.f_91074_ == null) {
                    return false;
                }
                localUuid = mc.f_91074_.m_20148_();
            }

            // localUuid is non-null here, so this call cannot throw on the receiver.
            return localUuid.equals(serverPlayer.m_20148_());

        } catch (Exception e) {
            // Any failure counts as not local. The death or travel is then skipped instead of
            // throwing out of the event handler.
            LOGGER.debug("Error checking local player: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Read the current match mode from the current match data.
     * Falls back to "EXTENDED" when there is no match or no mode.
     *
     * @return the upper-cased match mode, or "EXTENDED"
     */
    private static String getCurrentMatchMode() {
        MatchData match = MatchStateMachine.getCurrentMatch();
        if (match == null) {
            return "EXTENDED";
        }
        String mode = match.getMode();
        if (mode == null || mode.isEmpty()) {
            return "EXTENDED";
        }
        // Upper-cased so "standard" and "STANDARD" map to the same mode downstream.
        return mode.toUpperCase();
    }
}
