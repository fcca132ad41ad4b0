/*
 * Builds lists of network packets that recreate a world state for a client. serverPart reads the
 * server-side level and emits login, feature, difficulty, recipe, tag, player-list, spawn, time
 * and game-event packets. clientPart reads the client's loaded level and appends a chunk-cache
 * centre, chunk packets in rings outward from the local player, and spawn packets for each loaded
 * entity through addEntity. Both methods append to a List, which keeps insertion order. A chunk or
 * entity whose packet construction throws is logged at debug and skipped, so one failure never
 * aborts the rest.
 */
package com.valranix.ranked.recording;

import com.mojang.datafixers.util.Pair;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundAddPlayerPacket;
import net.minecraft.network.protocol.game.ClientboundChangeDifficultyPacket;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundRotateHeadPacket;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.network.protocol.game.ClientboundSetChunkCacheCenterPacket;
import net.minecraft.network.protocol.game.ClientboundSetDefaultSpawnPositionPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.network.protocol.game.ClientboundUpdateEnabledFeaturesPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateRecipesPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateTagsPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagNetworkSerialization;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.EnderDragonPart;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.LevelData;

import org.slf4j.Logger;

/**
 * Instantane du monde : etat du serveur, chunks autour du joueur, entites
 * chargees cote client.
 */
final class WorldSnapshot {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Rayon maximal (en chunks) des chunks inclus dans l'instantane.
     */
    private static final int SNAPSHOT_RADIUS = 10;

    /**
     * Private constructor: the class only has static methods and is never instantiated.
     */
    private WorldSnapshot() {
    }

    /**
     * Partie serveur : paquets de connexion et d'etat du monde, pour le joueur
     * donne ou, a defaut, pour l'overworld.
     */
    static List<Packet<?>> serverPart(MinecraftServer server, @Nullable ServerPlayer player) {
        // 16 is only a starting capacity, and the list grows as needed.
        List<Packet<?>> out = new ArrayList<>(16);
        // With a player, its own level is used, so dimension, rules and time all come from where
        // that player stands. Without one, the level comes from server.m_129783_().
        ServerLevel level = player != null ? player.m_284548_() : server.m_129783_();
        LevelData levelData = level.m_6106_();
        GameRules rules = level.m_46469_();
        // Without a player, the entity id written into the login packet is fixed at 1.
        int self = player != null ? player.m_19879_() : 1;
        boolean immediateRespawn = rules.m_46207_(GameRules.f_46156_);

        // Arguments are positional and must follow the packet constructor's order. The rule read
        // into immediateRespawn is passed negated. Without a player, game mode, previous mode, the
        // Optional and the final int fall back to SURVIVAL, null, empty and 0.
        out.add(new ClientboundLoginPacket(
                self,
                levelData.m_5466_(),
                player != null ? player.f_8941_.m_9290_() : GameType.SURVIVAL,
                player != null ? player.f_8941_.m_9293_() : null,
                server.m_129784_(),
                server.m_206579_(),
                level.m_220362_(),
                level.m_46472_(),
                BiomeManager.m_47877_(level.m_7328_()),
                server.m_7418_(),
                server.m_6846_().m_11312_(),
                server.m_6846_().m_184213_(),
                rules.m_46207_(GameRules.f_46145_),
                !immediateRespawn,
                level.m_46659_(),
                level.m_8584_(),
                player != null ? player.m_219759_() : Optional.empty(),
                player != null ? player.m_287157_() : 0));

        out.add(new ClientboundUpdateEnabledFeaturesPacket(
                FeatureFlags.f_244280_.m_245829_(level.m_246046_())));
        out.add(new ClientboundChangeDifficultyPacket(levelData.m_5472_(),
                levelData.m_5474_()));
        out.add(new ClientboundUpdateRecipesPacket(server.m_129894_().m_44051_()));
        out.add(new ClientboundUpdateTagsPacket(TagNetworkSerialization.m_245799_(server.m_247573_())));
        // Profils de tous les joueurs connectes.
        out.add(ClientboundPlayerInfoUpdatePacket.m_247122_(server.m_6846_().m_11314_()));

        // Abilities and the carried-item slot come from the player's own state, so these two
        // packets are left out when player is null.
        if (player != null) {
            out.add(new ClientboundPlayerAbilitiesPacket(player.m_150110_()));
            out.add(new ClientboundSetCarriedItemPacket(player.m_150109_().f_35977_));
        }
        out.add(new ClientboundSetDefaultSpawnPositionPacket(level.m_220360_(),
                level.m_220361_()));
        out.add(new ClientboundSetTimePacket(level.m_46467_(), level.m_46468_(),
                rules.m_46207_(GameRules.f_46140_)));
        // Only when level.m_46471_() is true are three game-event packets added: the first with
        // value 0.0F, then two carrying level values sampled at partial tick 1.0F.
        if (level.m_46471_()) {
            out.add(new ClientboundGameEventPacket(ClientboundGameEventPacket.f_132154_, 0.0F));
            out.add(new ClientboundGameEventPacket(ClientboundGameEventPacket.f_132160_,
                    level.m_46722_(1.0F)));
            out.add(new ClientboundGameEventPacket(ClientboundGameEventPacket.f_132161_,
                    level.m_46661_(1.0F)));
        }
        return out;
    }

    /**
     * Partie client : empaquete les chunks autour du joueur et les entites
     * chargees.
     */
    static void clientPart(Minecraft mc, List<Packet<?>> out) {
        ClientLevel level = mc.f_91073_;
        // Throws instead of returning quietly, so a missing client level or player is never
        // mistaken for an empty world. Packets already in out stay there.
        if (level == null || mc.f_91074_ == null) {
            throw new IllegalStateException("pas de niveau client");
        }
        int px = mc.f_91074_.m_146902_().f_45578_;
        int pz = mc.f_91074_.m_146902_().f_45579_;
        // The cache centre is added before any chunk packet, at the local player's chunk
        // coordinates px and pz.
        out.add(new ClientboundSetChunkCacheCenterPacket(px, pz));

        // Les vagues carrees de rayon croissant : les chunks proches arrivent les
        // premiers.
        int radius = Math.min(SNAPSHOT_RADIUS, Math.max(2, mc.f_91066_.m_193772_()));
        // radius is the client option from m_193772_ clamped to the range 2 to 10. For example, 16
        // gives 10 and 1 gives 2, so at most a 21 by 21 square of 441 chunks is scanned.
        int sentChunks = 0;
        for (int ring = 0; ring <= radius; ring++) {
            for (int cx = -ring; cx <= ring; cx++) {
                for (int cz = -ring; cz <= ring; cz++) {
                    // Each ring scans its whole (2r+1) by (2r+1) square but keeps only cells whose
                    // Chebyshev distance equals ring. Every offset is therefore visited once
                    // across all rings; for example, ring 2 keeps 25 - 9 = 16 cells.
                    if (Math.max(Math.abs(cx), Math.abs(cz)) != ring) {
                        continue;
                    }
                    LevelChunk chunk = level.m_7726_().m_7587_(px + cx, pz + cz, ChunkStatus.f_62326_, false);
                    // A null lookup is skipped without being counted, so sentChunks counts only
                    // packets actually added.
                    if (chunk == null) {
                        continue;
                    }
                    try {
                        out.add(new ClientboundLevelChunkWithLightPacket(chunk, level.m_5518_(),
                                null, null));
                        sentChunks++;
                    } catch (Exception e) {
                        // Un chunk en echec est saute, jamais bloquant.
                        LOGGER.debug("Chunk {} {} non instantane : {}",
                                chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_, e.toString());
                    }
                }
            }
        }

        int sentEntities = 0;
        for (Entity entity : level.m_104735_()) {
            // Skips the local player, any entity for which m_213877_() is true, and
            // EnderDragonPart instances. None of these gets spawn packets.
            if (entity == mc.f_91074_ || entity.m_213877_() || entity instanceof EnderDragonPart) {
                continue;
            }
            try {
                addEntity(out, entity);
                sentEntities++;
            } catch (Exception e) {
                // Meme regle : une entite en echec est sautee sans perdre les autres.
                LOGGER.debug("Entite {} non instantanee : {}", entity.m_6095_(), e.toString());
            }
        }

        // Both counts include only successful additions. Skipped or failed chunks and entities are
        // excluded.
        LOGGER.info("Instantane : {} chunks (rayon {}), {} entites", sentChunks, radius, sentEntities);
    }

    /**
     * Paquets de spawn d'une entite : apparition, donnees, tete, mouvement et
     * equipement.
     */
    private static void addEntity(List<Packet<?>> out, Entity entity) {
        // Players get the dedicated player-spawn packet, and every other entity gets the generic
        // add-entity packet.
        if (entity instanceof Player) {
            out.add(new ClientboundAddPlayerPacket((Player) entity));
        } else {
            out.add(new ClientboundAddEntityPacket(entity));
        }
        List<SynchedEntityData.DataValue<?>> data = entity.m_20088_().m_252804_();
        // A null or empty data list yields no data packet, not an empty one.
        if (data != null && !data.isEmpty()) {
            out.add(new ClientboundSetEntityDataPacket(entity.m_19879_(), data));
        }
        // Converts the head angle from degrees to a 1/256 turn and narrows it to a byte. For
        // example, 90 degrees gives 64, and 270 gives 192, which wraps to -64.
        out.add(new ClientboundRotateHeadPacket(entity,
                (byte) Math.floor(entity.m_6080_() * 256.0F / 360.0F)));
        out.add(new ClientboundSetEntityMotionPacket(entity));
        // Equipment is read only for LivingEntity. Other entities end after the motion packet.
        if (entity instanceof LivingEntity living) {
            List<Pair<EquipmentSlot, ItemStack>> equipment = new ArrayList<>(6);
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ItemStack stack = living.m_6844_(slot);
                // Empty stacks are left out, so only occupied slots are listed.
                if (!stack.m_41619_()) {
                    equipment.add(Pair.of(slot, stack.m_41777_()));
                }
            }
            // No equipment packet is sent when every slot is empty.
            if (!equipment.isEmpty()) {
                out.add(new ClientboundSetEquipmentPacket(entity.m_19879_(), equipment));
            }
        }
    }
}
