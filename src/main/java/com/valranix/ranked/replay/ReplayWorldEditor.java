package com.valranix.ranked.replay;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Échéancier des modifications de monde d'un replay : rend de façon idempotente et bornée l'état du
 * monde au curseur.
 *
 * <h3>Fonctionnement</h3>
 * Les opérations sont regroupées par dimension puis par chunk. On garde, par chunk, l'index
 * de la prochaine opération non appliquée. Chez un sync, on ne fait que <i>combler l'écart</i> entre
 * l'index appliqué et la cible au curseur : en avançant, on écrit les opérations manquantes dans l'ordre ;
 * en reculant, on restaure l'état <i>pristine</i> du chunk (état d'origine mémorisé à la première
 * écriture de chaque position) puis on rejoue jusqu'à la cible. Tout reste borné par un budget
 * d'écritures, et seuls les chunks <i>chargés et en écart</i> sont considérés, si bien qu'un sync est
 * presque gratuit quand rien ne bouge.
 */
public final class ReplayWorldEditor {

    private static final Logger LOGGER = LogUtils.getLogger();
    /** {@code UPDATE_CLIENTS} (2) + {@code UPDATE_SUPPRESS_DROPS} (16) : repousse au client sans drops. */
    private static final int SET_BLOCK_FLAGS = 18;
    private static final int DEFAULT_BUDGET_PER_TICK = 4096;
    /**
     * Written for operations with a null block id and for ids that resolve to no block.
     */
    private static final BlockState AIR = Blocks.f_50016_.m_49966_();

    /** Toutes les opérations d'un chunk dans une dimension, triées par temps. */
    private static final class ChunkOps {
        /**
         * Kept in data order; targetIndex does a binary search on t, so blockOps() must already be
         * ordered by time.
         */
        private final List<ReplayData.BlockOp> ops = new ArrayList<>();
        /** Les {@code applied} premières opérations sont écrites au monde ; {@code >= ops.size()} = tout. */
        private int applied = 0;
    }

    /** Opérations + états pristines d'une dimension. */
    private static final class DimensionOps {
        private final ResourceKey<Level> key;
        /**
         * Keyed by packed chunk coordinates, unpacked again in sync and rewindAll.
         */
        private final Map<Long, ChunkOps> chunks = new HashMap<>();
        /** État d'origine par position, pris la première fois que ce bloc est écrit. */
        private final Map<Long, BlockState> pristine = new HashMap<>();

        DimensionOps(ResourceKey<Level> key) {
            this.key = key;
        }
    }

    /**
     * Keyed by the op's dimension string. HashMap order makes the dimension visit order
     * unspecified.
     */
    private final Map<String, DimensionOps> opsByDimension = new HashMap<>();
    /**
     * Unknown ids are cached as AIR too, so each id is resolved at most once.
     */
    private final Map<String, BlockState> stateCache = new HashMap<>();
    /** Nombre total d'opérations ; zéro rend l'éditeur inerte. */
    private final int totalOps;

    /**
     * Volatile so that readers on other threads see the latest values written by sync and
     * rewindAll.
     */
    private volatile boolean synced = true;
    /** Opérations restant à écrire avant d'atteindre le curseur visé. */
    private volatile int pendingOperations = 0;
    private volatile boolean warnedMissingBlocks = false;

    public ReplayWorldEditor(ReplayData data) {
        for (ReplayData.BlockOp op : data.blockOps()) {
            DimensionOps dim = opsByDimension.computeIfAbsent(op.dimension,
                    d -> new DimensionOps(ReplayData.dimensionKey(d)));
            BlockPos pos = op.pos();
            // The arithmetic shift floors negatives: x = 17 gives chunk 1, x = -1 gives chunk -1.
            long chunkKey = ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
            dim.chunks.computeIfAbsent(chunkKey, k -> new ChunkOps()).ops.add(op);
        }
        this.totalOps = data.blockOps().size();
        LOGGER.info("Editeur de replay : {} operation(s) sur {} dimension(s), {} chunk(s)",
                totalOps, opsByDimension.size(),
                opsByDimension.values().stream().mapToInt(d -> d.chunks.size()).sum());
    }

    public boolean isInert() {
        return totalOps == 0;
    }

    public int totalOperations() {
        return totalOps;
    }

    public boolean isSynced() {
        return synced;
    }

    public int pendingOperations() {
        return pendingOperations;
    }

    /** Synchronise avec le budget par défaut. */
    public void sync(MinecraftServer server, double cursorMs) {
        sync(server, cursorMs, DEFAULT_BUDGET_PER_TICK);
    }

    /**
     * Synchronise l'état du monde avec {@code cursorMs} : applique les opérations en avant,
     * et en arrière (restauration au pristine + replay) si le curseur a reculé, chunk par chunk.
     */
    public void sync(MinecraftServer server, double cursorMs, int budget) {
        if (totalOps == 0) {
            synced = true;
            pendingOperations = 0;
            return;
        }
        int remaining = budget;
        int pending = 0;
        // One budget is shared by every dimension and chunk. HashMap order decides which chunks
        // are served first when it runs out.
        for (DimensionOps dim : opsByDimension.values()) {
            ServerLevel level = server.m_129880_(dim.key);
            // Ops of a dimension the server cannot resolve are not counted in pending, so synced
            // can become true without them.
            if (level == null) {
                continue;
            }
            for (Map.Entry<Long, ChunkOps> entry : dim.chunks.entrySet()) {
                ChunkOps chunk = entry.getValue();
                if (isChunkSynced(chunk, cursorMs)) {
                    continue; // rapide : l'écart est nul, aucun coût
                }
                long chunkKey = entry.getKey();
                int cx = ChunkPos.m_45592_(chunkKey);
                int cz = ChunkPos.m_45602_(chunkKey);
                // Unloaded chunks are not counted in pending either. synced only describes loaded
                // chunks.
                if (!level.m_7232_(cx, cz)) {
                    continue; // non chargé : on y reviendra une fois le chunk chargé
                }
                // Over budget, the gap is still counted so that synced stays false until a later
                // call closes it.
                if (remaining <= 0) {
                    pending += outstanding(chunk, cursorMs);
                    continue; // chunk dans l'écart mais hors budget : épongé à un prochain appel
                }
                // A backward chunk restores without budget checks, so written can exceed remaining
                // and make it negative. Later chunks are then only counted.
                int written = syncChunk(level, dim, chunk, cursorMs, remaining);
                remaining -= written;
                pending += outstanding(chunk, cursorMs);
            }
        }
        pendingOperations = pending;
        synced = pending == 0;
    }

    /** Nombre de chunks qui diffèrent encore de l'état d'origine. */
    public int dirtyChunkCount() {
        int dirty = 0;
        for (DimensionOps dim : opsByDimension.values()) {
            for (ChunkOps chunk : dim.chunks.values()) {
                if (chunk.applied > 0) {
                    dirty++;
                }
            }
        }
        return dirty;
    }

    /** Vrai quand tous les blocs réécrits ont retrouvé leur état d'origine. */
    public boolean isFullyRewound() {
        return dirtyChunkCount() == 0;
    }

    /**
     * Remet TOUS les chunks écrits à leur état d'origine, borné par {@code budget} écritures par appel (à
     * rappeler tant que {@code false} est retourné). Force le chargement des chunks encore déchargés.
     *
     * @return {@code true} une fois tout rembobiné
     */
    public boolean rewindAll(MinecraftServer server, int budget) {
        if (totalOps == 0) {
            return true;
        }
        int remaining = budget;
        for (DimensionOps dim : opsByDimension.values()) {
            ServerLevel level = server.m_129880_(dim.key);
            if (level == null) {
                // Dimension absente : rien à remettre, mais on remet le suivi à zéro pour que
                // isFullyRewound() ne reste pas faux.
                for (ChunkOps chunk : dim.chunks.values()) {
                    chunk.applied = 0;
                }
                continue;
            }
            for (Map.Entry<Long, ChunkOps> entry : dim.chunks.entrySet()) {
                ChunkOps chunk = entry.getValue();
                if (chunk.applied == 0) {
                    continue; // rien écrit ici
                }
                if (remaining <= 0) {
                    // The budget is only checked between chunks, so one chunk's restore can run
                    // past it.
                    return false;
                }
                long chunkKey = entry.getKey();
                int cx = ChunkPos.m_45592_(chunkKey);
                int cz = ChunkPos.m_45602_(chunkKey);
                if (!level.m_7232_(cx, cz)) {
                    // Force le chargement pour pouvoir restaurer.
                    level.m_6325_(cx, cz);
                }
                remaining -= restoreChunk(level, dim, chunk);
                // Zeroed after the restore. Pristine states are kept, so a later replay still
                // captures nothing new.
                chunk.applied = 0;
            }
        }
        // The world is back to its original state, not at the cursor. The next sync reapplies from
        // index 0.
        synced = true;
        pendingOperations = 0;
        return isFullyRewound();
    }

    /**
     * Same result as targetIndex(chunk, cursorMs) == applied, but in constant time. It checks only
     * the ops on either side of applied.
     */
    private static boolean isChunkSynced(ChunkOps chunk, double cursorMs) {
        int applied = chunk.applied;
        boolean nothingLate = applied >= chunk.ops.size() || chunk.ops.get(applied).t > cursorMs;
        boolean nothingEarly = applied == 0 || chunk.ops.get(applied - 1).t <= cursorMs;
        return nothingLate && nothingEarly;
    }

    /** Opérations dans l'écart entre l'appliqué et la cible : mesure du travail restant. */
    private static int outstanding(ChunkOps chunk, double cursorMs) {
        int target = targetIndex(chunk, cursorMs);
        return Math.abs(target - chunk.applied);
    }

    /** Index cible = nombre d'opérations du chunk avec {@code t <= cursorMs}. */
    private static int targetIndex(ChunkOps chunk, double cursorMs) {
        int lo = 0;
        int hi = chunk.ops.size();
        while (lo < hi) {
            // The unsigned shift keeps the midpoint right even if lo + hi overflows int.
            int mid = (lo + hi) >>> 1;
            if (chunk.ops.get(mid).t <= cursorMs) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        return lo;
    }

    /** Comble l'écart d'un chunk (avant ou, après restauration, arrière) jusqu'au budget. */
    private int syncChunk(ServerLevel level, DimensionOps dim, ChunkOps chunk, double cursorMs, int budget) {
        int written = 0;
        int target = targetIndex(chunk, cursorMs);

        // A shorter prefix cannot be undone op by op. Restore the whole chunk, then replay up to
        // target.
        if (target < chunk.applied) {
            // Retour arrière : revient à l'état d'origine puis réappliquera un préfixe plus court.
            written += restoreChunk(level, dim, chunk);
            chunk.applied = 0;
        }
        // When the budget stops early, applied stays below target and the next call resumes from
        // there. If the restore used the whole budget, the chunk is left at its original state.
        while (chunk.applied < target && written < budget) {
            apply(level, dim, chunk.ops.get(chunk.applied));
            chunk.applied++;
            written++;
        }
        return written;
    }

    /** Remet un chunk dans son état d'origine et renvoie le nombre d'écritures faites. */
    private int restoreChunk(ServerLevel level, DimensionOps dim, ChunkOps chunk) {
        int written = 0;
        // A position with several ops gets the same original written once per op, and each write
        // is counted.
        for (ReplayData.BlockOp op : chunk.ops) {
            BlockState original = dim.pristine.get(op.posKey);
            if (original == null) {
                continue; // jamais écrit : rien à défaire
            }
            level.m_7731_(BlockPos.m_122022_(op.posKey), original, SET_BLOCK_FLAGS);
            written++;
        }
        return written;
    }

    /** Applique une opération au monde après avoir capturé l'état pristine si besoin. */
    private void apply(ServerLevel level, DimensionOps dim, ReplayData.BlockOp op) {
        BlockPos pos = BlockPos.m_122022_(op.posKey);
        // Première écriture sur cette position : mémorise l'état d'origine pour le rembobinage.
        dim.pristine.computeIfAbsent(op.posKey, k -> level.m_8055_(pos));
        BlockState target = op.blockId == null ? AIR : resolveState(op.blockId);
        level.m_7731_(pos, target, SET_BLOCK_FLAGS);
    }

    private BlockState resolveState(String blockId) {
        return stateCache.computeIfAbsent(blockId, id -> {
            ResourceLocation location = ResourceLocation.m_135820_(id);
            Block block = location != null ? ForgeRegistries.BLOCKS.getValue(location) : null;
            // A null location and a block missing from the registry both fall back to air.
            if (block == null) {
                // One warning per editor, whatever the number of distinct unknown ids.
                if (!warnedMissingBlocks) {
                    warnedMissingBlocks = true;
                    LOGGER.warn("Bloc inconnu dans le replay : {} (remplace par de l'air, avertissement unique)", id);
                }
                return AIR;
            }
            return block.m_49966_();
        });
    }

    /** Une dimension quelconque parmi celles suivies ; {@code null} si inerte. */
    public @Nullable String anyDimension() {
        // The choice is arbitrary because HashMap order is unspecified. Null when there are no
        // ops.
        return opsByDimension.keySet().stream().findFirst().orElse(null);
    }
}
