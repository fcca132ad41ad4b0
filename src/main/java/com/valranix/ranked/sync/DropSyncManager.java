package com.valranix.ranked.sync;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lwi.luckytweaks.api.LuckyBlockBreakListener;
import com.lwi.luckytweaks.api.LuckyTweaksApi;
import com.valranix.ranked.LWRankedMod;
import com.valranix.ranked.compat.LuckyStatsBridge;
import com.valranix.ranked.compat.ModsPresent;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

/**
 * Manages deterministic lucky block drops and lifetime-luck baseline tracking
 * for ranked 1v1.
 *
 * Compteur officiel : les lucky blocks casses hors silk touch, recus via
 * l'ecouteur de casse de LuckyTweaksApi, plus l'increment de luck LuckyStats
 * depuis le debut du match.
 *
 * Les lucky blocks places par les joueurs recoivent une seed basee sur un
 * compteur au lieu de la seed derivee de la position.
 */
@Mod.EventBusSubscriber(modid = "lwranked", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class DropSyncManager {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static boolean inMatch = false;
    private static long matchSeed = 0;

    // Player-placed block tracking: dimension -> set of BlockPos longs
    private static final Map<String, Set<Long>> placedBlocks = new ConcurrentHashMap<>();
    /**
     * Saved and loaded with placedBlocks so placed-block numbering continues after a reload.
     */
    private static final AtomicLong placedCounter = new AtomicLong(0);

    // Persistence
    private static Path persistencePath = null;

    // === Compteur officiel : lucky blocks casses (LuckyTweaksApi) ===
    // Incremente par l'ecouteur de casse LuckyTweaksApi.
    public static volatile int luckyBlocksOpened = 0;
    /** Position du dernier lucky block casse (debug). */
    public static volatile BlockPos lastBrokenPos = null;
    /** Luck a la casse du dernier lucky block (debug). */
    public static volatile int lastBrokenLuck = 0;

    // === Increment de match de la luck LuckyStats ===
    // Echantillonne toutes les LUCK_SAMPLE_PERIOD_TICKS ticks, par rapport a une
    // baseline prise au premier echantillon du match.
    private static final int LUCK_SAMPLE_PERIOD_TICKS = 20;
    /**
     * Starts at 0 so the first qualifying tick of a match samples at once.
     */
    private static int luckSampleCountdown = 0;
    private static volatile boolean luckBaselineTaken = false;
    private static volatile long luckPermilBaseline = 0;
    private static volatile long luckCountBaseline = 0;
    /**
     * -1 means no successful sample yet in this match; the getters return it unchanged.
     */
    private static volatile long matchLuckPermilSum = -1;
    private static volatile long matchLuckCount = -1;

    private static boolean listenerRegistered = false;


    /**
     * Start a new match with the given seed.
     */
    public static void startMatch(long seed, Path worldSaveFolder) {
        // Everything is reset before loading, so the saved file's set and counter win over these
        // defaults. With a null folder, persistence stays off and the set stays empty.
        inMatch = true;
        matchSeed = seed;
        placedCounter.set(0);
        placedBlocks.clear();
        // Reset des compteurs de la session.
        luckyBlocksOpened = 0;
        lastBrokenPos = null;
        lastBrokenLuck = 0;

        luckBaselineTaken = false;
        luckSampleCountdown = 0;
        luckPermilBaseline = 0;
        luckCountBaseline = 0;
        matchLuckPermilSum = -1;
        matchLuckCount = -1;

        if (worldSaveFolder != null) {
            persistencePath = worldSaveFolder.resolve("lwranked_placed_blocks.json");
            loadPlacedBlocks();
        }

        // Register LuckyTweaks break listener if available
        registerLuckyTweaksListener();

        LWRankedMod.LOGGER.info("DropSyncManager: Match started with seed {}", seed);
    }

    /**
     * End the current match and clean up.
     */
    public static void endMatch() {
        // Must run before persistencePath is nulled, since saving returns early without a path.
        if (persistencePath != null) {
            savePlacedBlocks();
        }
        inMatch = false;
        matchSeed = 0;
        placedCounter.set(0);
        persistencePath = null;
        // luckyBlocksOpened is not reset here, so the final count stays readable until the next
        // startMatch.
        LWRankedMod.LOGGER.info("DropSyncManager: Match ended. {} lucky blocks opened.", luckyBlocksOpened);
    }

    public static boolean isInMatch() {
        return inMatch;
    }

    public static long getMatchSeed() {
        return matchSeed;
    }

    /**
     * Generate a deterministic seed for a specific block position.
     * Naturally generated blocks get a splitmix64 mix of the match seed,
     * dimension and position, independent of the order blocks are broken in.
     * For player-placed blocks, we use a counter.
     */
    public static long seedForBlock(String dimension, int x, int y, int z) {
        // Must use the same encoding that recordPlacedBlock stores, or placed blocks are never
        // found.
        long posLong = BlockPos.m_121882_(x, y, z);

        // Check if player-placed
        Set<Long> dimPlaced = placedBlocks.get(dimension);
        if (dimPlaced != null && dimPlaced.contains(posLong)) {
            // Player-placed: counter-based seed
            long counter = placedCounter.incrementAndGet();
            // Each call advances the counter and saves it, so a rejoin continues the numbering.
            // The seed depends on how many placed blocks were resolved before, not on position,
            // and a second call for the same block gives a different seed.
            savePlacedBlocks();
            return matchSeed ^ (0x9E3779B97F4A7C15L * counter);
        }

        // Naturally generated: splitmix64 over matchSeed ^ dimension ^ blockPos.
        long dimHash = dimension.hashCode();
        // Products are computed in long, so large coordinates do not wrap at 32 bits. The same
        // dimension and position always give the same seed, whatever the break order.
        long raw = matchSeed ^ dimHash ^ (x * 73856093L) ^ (y * 19349663L) ^ (z * 83492791L);
        return splitmix64(raw);
    }

    /**
     * splitmix64 finalizer: full 64-bit avalanche mix so a tiny seed drift
     * yields completely decorrelated output. No state is advanced.
     */
    private static long splitmix64(long x) {
        // Pure function of its argument; no shared state is read or changed.
        x = (x ^ (x >>> 30)) * 0xBF58476D1CE4E5B9L;
        x = (x ^ (x >>> 27)) * 0x94D049BB133111EBL;
        return x ^ (x >>> 31);
    }

    /**
     * Record a player-placed block position so its drop uses the counter-based seed.
     */
    public static void recordPlacedBlock(String dimension, BlockPos pos) {
        // Sets are created per dimension on first use; placing twice at the same position stores
        // it once.
        placedBlocks.computeIfAbsent(dimension, k -> ConcurrentHashMap.newKeySet())
                .add(pos.m_121878_());

        // Rewrites the whole file on every placement.
        if (persistencePath != null) {
            savePlacedBlocks();
        }
    }

    /**
     * Records lucky blocks placed by players.
     */
    @SubscribeEvent
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (!inMatch) return;
        // Only player placements count; blocks placed by other entities keep the position seed.
        if (!(event.getEntity() instanceof Player)) return;
        if (!ModsPresent.LUCKYTWEAKS) return;

        try {
            // Check if placed block is a lucky block
            if (LuckyTweaksApi.isLuckyBlock(event.getPlacedBlock())) {
                // Kept when the level is not a Level; seedForBlock finds the block only if called
                // with the same string.
                String dimension = "unknown";
                if (event.getLevel() instanceof Level mcLevel) {
                    dimension = mcLevel.m_46472_().m_135782_().toString();
                }
                recordPlacedBlock(dimension, event.getPos());
                LWRankedMod.LOGGER.debug("Recorded player-placed lucky block at {} in {}", event.getPos(), dimension);
            }
        } catch (Exception e) {
            // A lookup failure is logged and the placement still goes through.
            LWRankedMod.LOGGER.warn("Error checking lucky block placement", e);
        }
    }

    /**
     * Increment de luckstats:luck_total (points de permille) pendant la session en cours.
     * -1 = aucun echantillon pris.
     */
    public static long getMatchLuckPermilSum() {
        return matchLuckPermilSum;
    }

    /** Increment de luckstats:luck_count pendant la session en cours (-1 = inconnu). */
    public static long getMatchLuckCount() {
        return matchLuckCount;
    }

    /**
     * Ecouteur serveur, en match uniquement. Toutes les LUCK_SAMPLE_PERIOD_TICKS ticks,
     * lit la luck LuckyStats du joueur, prend la baseline au premier echantillon, puis
     * met a jour l'increment depuis cette baseline.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (!inMatch) return;
        // Player ticks fire in both phases; END only makes the countdown move once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer sp)) return;
        if (!ModsPresent.LUCKYSTATS) return;

        // Countdown 20 means 20 skipped ticks, so with one player samples fall on ticks 0, 21, 42.
        if (luckSampleCountdown > 0) {
            luckSampleCountdown--;
            return;
        }
        luckSampleCountdown = LUCK_SAMPLE_PERIOD_TICKS;

        long[] luck = LuckyStatsBridge.readLifetimeLuck(sp);
        // The countdown is already reset, so a failed read retries one period later, and no
        // baseline is taken from it.
        if (luck == null) {
            return;
        }
        // Luck gained before the first successful read is never counted.
        if (!luckBaselineTaken) {
            luckPermilBaseline = luck[0];
            luckCountBaseline = luck[1];
            luckBaselineTaken = true;
        }
        // Clamped at 0 if a reading falls below the baseline. Baseline 5000, reading 5750 gives
        // 750.
        matchLuckPermilSum = Math.max(0, luck[0] - luckPermilBaseline);
        matchLuckCount = Math.max(0, luck[1] - luckCountBaseline);
    }

    /**
     * True si l'outil en main principale est enchante silk touch.
     */
    private static boolean isSilkTouching(ServerPlayer sp) {
        if (sp == null) return false;
        // Only the main-hand item is checked.
        return sp.m_21205_().getEnchantmentLevel(Enchantments.f_44985_) > 0;
    }

    /**
     * Register a break listener with LuckyTweaks if available.
     */
    private static void registerLuckyTweaksListener() {
        if (listenerRegistered) return;
        // Checks the mod id directly, not the ModsPresent flags used by the event handlers.
        if (!ModList.get().isLoaded("luckytweaks")) {
            return;
        }

        try {
            LuckyTweaksApi.registerBreakListener(new LuckyBlockBreakListener() {
                @Override
                public void onLuckyBlockBroken(ServerPlayer player, ResourceLocation blockId, BlockPos pos, int luck) {
                    if (!inMatch) return;
                    // Compteur officiel : la casse en silk touch n'est pas comptee.
                    if (isSilkTouching(player)) {
                        LWRankedMod.LOGGER.debug("Lucky block a la silk touch en {} : non compte", pos);
                        return;
                    }

                    luckyBlocksOpened++;
                    lastBrokenPos = pos;
                    lastBrokenLuck = luck;
                    LWRankedMod.LOGGER.debug("Lucky block #{} broken at {} (luck={})", luckyBlocksOpened, pos, luck);
                }
            });
            // Set only after success, so a failed registration is retried at the next startMatch.
            listenerRegistered = true;
            LWRankedMod.LOGGER.info("LuckyTweaks break listener registered");
        } catch (Exception e) {
            LWRankedMod.LOGGER.warn("Failed to register LuckyTweaks listener", e);
        }
    }

    // ===== Persistence =====

    private static class PlacedBlocksData {
        /**
         * Field names are the JSON keys; renaming them breaks existing files.
         */
        Map<String, List<Long>> placedBlocks;
        long placedCounter;
    }

    private static void savePlacedBlocks() {
        if (persistencePath == null) return;
        try {
            Map<String, List<Long>> serializable = new HashMap<>();
            for (var entry : placedBlocks.entrySet()) {
                // Sets are copied into lists, giving Gson a snapshot while placements may still
                // arrive.
                serializable.put(entry.getKey(), new ArrayList<>(entry.getValue()));
            }
            PlacedBlocksData data = new PlacedBlocksData();
            data.placedBlocks = serializable;
            data.placedCounter = placedCounter.get();

            Files.createDirectories(persistencePath.getParent());
            // Overwrites the previous file; write errors are logged only and in-memory state is
            // kept.
            try (Writer writer = Files.newBufferedWriter(persistencePath, StandardCharsets.UTF_8)) {
                GSON.toJson(data, writer);
            }
        } catch (IOException e) {
            LWRankedMod.LOGGER.error("Failed to save placed blocks", e);
        }
    }

    private static void loadPlacedBlocks() {
        // With no file, the state reset by startMatch is kept.
        if (persistencePath == null || !Files.exists(persistencePath)) return;
        try (Reader reader = Files.newBufferedReader(persistencePath, StandardCharsets.UTF_8)) {
            PlacedBlocksData data = GSON.fromJson(reader, PlacedBlocksData.class);
            // An empty file parses to null and leaves the state as is. A file without
            // placedCounter loads it as 0.
            if (data != null && data.placedBlocks != null) {
                placedBlocks.clear();
                for (var entry : data.placedBlocks.entrySet()) {
                    Set<Long> set = ConcurrentHashMap.newKeySet();
                    set.addAll(entry.getValue());
                    placedBlocks.put(entry.getKey(), set);
                }
                placedCounter.set(data.placedCounter);
                LWRankedMod.LOGGER.info("Loaded {} dimensions of placed blocks, counter={}",
                        placedBlocks.size(), placedCounter.get());
            }
        } catch (Exception e) {
            // Malformed JSON also lands here; the match starts with no placed blocks.
            LWRankedMod.LOGGER.warn("Failed to load placed blocks, starting fresh", e);
            placedBlocks.clear();
            placedCounter.set(0);
        }
    }
}
