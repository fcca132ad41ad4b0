package com.valranix.ranked.replay.packet;

import com.valranix.ranked.replay.format.SelfState;
import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

import org.slf4j.Logger;

/**
 * La marionnette d'UN joueur : un {@link ReplayGhostPlayer} anime depuis les trames self.
 *
 * <p>La marionnette est liee a un {@link ClientLevel} precis. Si la derniere dimension vue
 * dans les etats self differe de celle du niveau, elle est retiree jusqu'a ce qu'un etat
 * annonce de nouveau la dimension de ce niveau.
 */
final class GhostPuppet {

    private static final Logger LOGGER = LogUtils.getLogger();

    private final int entityId;
    private final String playerName;
    private final String playerUuid;

    @Nullable
    private ReplayGhostPlayer ghost = null;
    /** Le niveau ou le fantome a ete ajoute. */
    @Nullable
    private ClientLevel ghostLevel = null;
    /** Derniere dimension vue dans un etat self. */
    @Nullable
    private String dimension = null;

    GhostPuppet(int entityId, String playerName, String playerUuid) {
        this.entityId = entityId;
        this.playerName = playerName;
        this.playerUuid = playerUuid;
    }

    /** Memorise la dimension d'un etat self SANS le poser. */
    void remember(SelfState state) {
        if (state.dimension != null) {
            dimension = state.dimension;
        }
    }

    /**
     * Pose l'etat sur le fantome en le faisant apparaitre si besoin ; le retire si la
     * dimension memorisee ne correspond pas au niveau.
     */
    void apply(@Nullable ClientLevel level, SelfState state, boolean applyPosition) {
        if (level == null) {
            return;
        }
        // The level's dimension is turned into a string so it can be compared with the dimension
        // remembered from self states.
        String levelDimension = level.m_46472_().m_135782_().toString();
        // A null dimension means no state has named one yet, so the ghost may appear in any level.
        if (dimension != null && !dimension.equals(levelDimension)) {
            // La marionnette reapparaitra au prochain etat de CE niveau.
            despawn();
            return;
        }
        ReplayGhostPlayer current = ghost;
        // Respawn when there is no ghost, when it was added to a different level object, or when
        // m_213877_ is true for it.
        if (current == null || ghostLevel != level || current.m_213877_()) {
            current = spawn(level, state);
            // spawn has already logged the failure. This state is dropped, and the next apply
            // tries to spawn again.
            if (current == null) {
                return;
            }
        }
        current.apply(state, applyPosition);
    }

    /**
     * Fait apparaitre la marionnette dans le niveau fourni, a la position de l'etat, apres
     * avoir retire la precedente. Retiree ensuite par {@link #despawn()}.
     */
    @Nullable
    private ReplayGhostPlayer spawn(ClientLevel level, SelfState state) {
        // Despawning first keeps at most one ghost per puppet and frees entityId before it is
        // registered again.
        despawn();
        UUID uuid;
        try {
            uuid = UUID.fromString(playerUuid);
        } catch (Exception e) {
            // UUID illisible : UUID derive du pseudo.
            uuid = UUID.nameUUIDFromBytes(playerName.getBytes(StandardCharsets.UTF_8));
        }
        try {
            // This UUID is built from entityId and the raw playerUuid text, so every respawn of
            // this puppet gets the same entity UUID, separate from the player UUID passed below.
            UUID entityUuid = UUID.nameUUIDFromBytes(
                    ("lwranked:replay-ghost:" + entityId + ":" + playerUuid)
                            .getBytes(StandardCharsets.UTF_8));
            ReplayGhostPlayer created = new ReplayGhostPlayer(
                    level, new GameProfile(entityUuid, playerName), uuid.toString());
            created.m_20234_(entityId);
            created.m_7678_(state.x, state.y, state.z, state.yaw, state.pitch);
            created.m_146867_();
            level.m_104630_(entityId, created);
            ghost = created;
            ghostLevel = level;
            return created;
        } catch (Exception e) {
            // No field is set on failure, so the puppet stays despawned.
            LOGGER.error("Fantome {} non cree : {}", playerName, e.toString());
            return null;
        }
    }

    /** Retire la marionnette du niveau qui la porte ; sans effet s'il n'y en a pas. */
    void despawn() {
        ReplayGhostPlayer current = ghost;
        ClientLevel level = ghostLevel;
        if (current != null && level != null) {
            try {
                // Removal goes through the level that holds the ghost, which may not be the level
                // being applied.
                level.m_171642_(entityId, Entity.RemovalReason.DISCARDED);
            } catch (Exception e) {
                LOGGER.debug("Fantome {} non retire : {}", playerName, e.toString());
            }
        }
        // The fields are cleared even if removal threw, so the next apply always spawns a new
        // ghost.
        ghost = null;
        ghostLevel = null;
    }

    void reset() {
        // Forgetting the dimension lets the next apply spawn in whatever level it is given.
        dimension = null;
        despawn();
    }

    @Nullable
    ReplayGhostPlayer ghost() {
        return ghost;
    }

    @Nullable
    String dimension() {
        return dimension;
    }
}
