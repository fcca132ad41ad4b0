package com.valranix.ranked.replay;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Fait apparaître les entités du replay (mobs, items, TNT...) dans le niveau
 * serveur reconstruit, à partir du frame d'entités courant.
 *
 * Les entités sont placées, pas simulées : à chaque frame on les repositionne et
 * on les garde inertes (invulnérables, silencieuses, sans gravité ni IA).
 *
 * La TNT amorcée voit son délai remis à {@link #TNT_FUSE_KEEPALIVE} après chaque
 * positionnement pour qu'elle n'explose pas.
 */
public final class ReplayEntityManager {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Délai d'amorce réappliqué à chaque positionnement d'une TNT. */
    private static final int TNT_FUSE_KEEPALIVE = 32000;

    private final ReplayData data;
    /**
     * Keyed by replay entity id. It only holds entities the level accepted. It is a plain HashMap,
     * so sync and clear must run on one thread.
     */
    private final Map<Integer, Entity> spawned = new HashMap<>();
    private final Set<String> warnedTypes = new HashSet<>();
    /**
     * Volatile so that a reader on another thread sees the count written by the last sync or
     * clear.
     */
    private volatile int visibleCount = 0;

    public ReplayEntityManager(ReplayData data) {
        this.data = data;
    }

    /** Sans aucune entité, ce gestionnaire n'a rien à faire. */
    public boolean isInert() {
        return !data.hasEntities();
    }

    public int visibleCount() {
        return visibleCount;
    }

    public int totalCount() {
        return data.entityCount();
    }

    /** Aligne le monde sur le frame d'entités du curseur donné. */
    public void sync(ServerLevel level, double cursorMs) {
        if (isInert()) return;

        ReplayData.EntityFrame frame = data.entitiesAt(cursorMs);
        // Pas de frame, ou frame d'une autre dimension : on retire tout.
        if (frame == null || !frame.dimension.equals(level.m_46472_().m_135782_().toString())) {
            clear();
            return;
        }

        // Sized at twice the frame size so the set never rehashes under the default 0.75 load
        // factor. For example, 10 ids give 20 buckets, which hold 15 entries.
        Set<Integer> present = new HashSet<>(frame.size() * 2);
        for (int i = 0; i < frame.size(); i++) {
            int id = frame.ids[i];
            present.add(id);

            Entity entity = spawned.get(id);
            // A stale instance is removed and dropped from the map before the respawn, so one
            // replay id never maps to two live entities.
            if (entity == null || entity.m_213877_() || entity.m_9236_() != level) {
                // Instance retirée ou dans un autre niveau : on la remplace.
                if (entity != null) {
                    entity.m_146870_();
                    spawned.remove(id);
                }
                entity = spawn(level, id, frame.x[i], frame.y[i], frame.z[i], frame.yaw[i]);
                // An unknown type, a failed creation or a refused spawn leaves the id out of
                // spawned, so the next sync tries again.
                if (entity == null) continue;
                spawned.put(id, entity);
            }

            // Position and the inert state are reapplied on every frame, including right after a
            // spawn. Pitch is always 0.
            entity.m_7678_(frame.x[i], frame.y[i], frame.z[i], frame.yaw[i], 0f);
            freeze(entity);
        }

        // This runs after the loop so that every id in this frame is in present before anything is
        // removed.
        removeAbsent(present);
        visibleCount = spawned.size();
    }

    /** Retire toutes les entités. */
    public void clear() {
        if (spawned.isEmpty()) {
            visibleCount = 0;
            return;
        }
        for (Entity entity : spawned.values()) {
            entity.m_146870_();
        }
        spawned.clear();
        visibleCount = 0;
    }

    private void removeAbsent(Set<Integer> present) {
        // Fast path: nothing is removed when every tracked id appeared in this frame.
        if (present.containsAll(spawned.keySet())) return;

        // Ids are collected first and removed after the loop, because removing from the map while
        // iterating its entry set throws ConcurrentModificationException.
        List<Integer> gone = new ArrayList<>();
        for (Map.Entry<Integer, Entity> entry : spawned.entrySet()) {
            if (!present.contains(entry.getKey())) {
                entry.getValue().m_146870_();
                gone.add(entry.getKey());
            }
        }
        gone.forEach(spawned::remove);
    }

    @Nullable
    private Entity spawn(ServerLevel level, int id, double x, double y, double z, float yaw) {
        ReplayData.EntityDef def = data.entityDef(id);
        if (def == null) return null;

        EntityType<?> type = resolveType(def.typeId);
        if (type == null) return null;

        Entity entity;
        try {
            entity = type.m_20615_(level);
        } catch (Exception e) {
            // Une entité impossible à créer est ignorée sans interrompre la séance.
            warnOnce(def.typeId, "creation impossible : " + e.getMessage());
            return null;
        }
        if (entity == null) {
            warnOnce(def.typeId, "type sans fabrique d'entite");
            return null;
        }

        // The position is set before the entity is added, so it enters the level already at the
        // frame position.
        entity.m_7678_(x, y, z, yaw, 0f);
        configure(entity, def);

        // addFreshEntity renvoie false quand le spawn est refusé ; l'entité n'est
        // alors pas suivie par `spawned`.
        if (!level.m_7967_(entity)) {
            return null;
        }
        return entity;
    }

    @Nullable
    private EntityType<?> resolveType(String typeId) {
        ResourceLocation location = ResourceLocation.m_135820_(typeId);
        EntityType<?> type = location != null
                ? ForgeRegistries.ENTITY_TYPES.getValue(location)
                : null;
        if (type == null) {
            warnOnce(typeId, "type d'entite absent du jeu");
        }
        return type;
    }

    private static void configure(Entity entity, ReplayData.EntityDef def) {
        entity.m_20331_(true);   // invulnérable
        entity.m_20225_(true);   // silencieuse
        entity.m_20242_(true);   // sans gravité
        if (def.customName != null && !def.customName.isEmpty()) {
            entity.m_6593_(Component.m_237113_(def.customName));
        }

        if (entity instanceof Mob mob) {
            mob.m_21557_(true); // sans IA
            mob.m_21530_();
        }

        if (def.baby) {
            if (entity instanceof AgeableMob ageable) {
                ageable.m_6863_(true);
            } else if (entity instanceof Zombie zombie) {
                zombie.m_6863_(true);
            }
        }

        if (entity instanceof ItemEntity itemEntity) {
            itemEntity.m_32045_(resolveStack(def));
            itemEntity.m_149678_();
            itemEntity.m_32062_();
        }

        if (entity instanceof FallingBlockEntity fallingBlock) {
            fallingBlock.m_272001_();
        }
    }

    private static ItemStack resolveStack(ReplayData.EntityDef def) {
        // A null or unknown item id yields the empty stack, never null.
        if (def.itemId == null) return ItemStack.f_41583_;
        ResourceLocation location = ResourceLocation.m_135820_(def.itemId);
        Item item = location != null
                ? ForgeRegistries.ITEMS.getValue(location)
                : null;
        if (item == null) return ItemStack.f_41583_;
        // Counts below 1 are raised to 1, so an itemCount of 0 gives a stack of one.
        return new ItemStack(item, Math.max(1, def.itemCount));
    }

    /** Remet à zéro la vitesse et la distance de chute, et garde la TNT amorcée sans exploser. */
    private static void freeze(Entity entity) {
        entity.m_20256_(Vec3.f_82478_);
        entity.m_20242_(true);
        entity.f_19789_ = 0f;

        if (entity instanceof PrimedTnt tnt) {
            // The fuse is reset on every sync. It only counts down between two syncs, so it never
            // reaches zero while syncs come closer together than the keepalive.
            tnt.m_32085_(TNT_FUSE_KEEPALIVE);
        }
    }

    private void warnOnce(String typeId, String reason) {
        // Keyed by type id only. The first reason logged for a type hides any later ones for the
        // life of this manager.
        if (warnedTypes.add(typeId)) {
            LOGGER.warn("Entite du replay ignoree ({}) : {}", typeId, reason);
        }
    }
}
