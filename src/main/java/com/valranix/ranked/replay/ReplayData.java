/*
 * Builds a read-only, time-indexed view of a recorded match and answers playback queries against
 * it. The static index method copies and sorts the raw events by timestamp, then sends each one by
 * its type string to a parser. Each parser fills its own list or map: player positions, equipment,
 * boss samples, block operations, entity spawn definitions, entity snapshots and timeline markers.
 * The lists are handed to the private constructor, which wraps them unmodifiable. The query
 * methods then binary-search those lists and interpolate between the two samples around the
 * requested time, so every list must stay in ascending time order.
 */
package com.valranix.ranked.replay;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valranix.ranked.recording.EventTypes;
import com.valranix.ranked.recording.ReplayEvent;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntToLongFunction;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;

/**
 * Donnees d'un replay, indexees pour la lecture.
 *
 * <p>Les evenements lus sur disque sont tries par timestamp puis repartis
 * en plusieurs flux :</p>
 * <ul>
 *   <li>{@link PosSample} — positions du joueur ;</li>
 *   <li>{@link Equipment} — echantillons d'equipement ;</li>
 *   <li>{@link BlockOp} — cassures, poses et explosions ;</li>
 *   <li>{@link Marker} — morts, advancements, lucky blocks et changements de
 *       dimension, affiches en reperes sur la timeline.</li>
 * </ul>
 *
 * <p>L'interpolation d'une position a un instant flottant est fournie par
 * {@link #positionAt(double)}.</p>
 */
public final class ReplayData {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Dimension assumee quand un record n'a pas de champ "dim". */
    public static final String DEFAULT_DIMENSION = "minecraft:overworld";

    /** Ecart maximal entre deux instantanes d'entites pour les interpoler. */
    private static final long ENTITY_INTERPOLATION_MAX_GAP_MS = 600L;

    /**
     * Header of the last META event in time order, or the version-1 fallback when the replay has
     * none.
     */
    private final Meta meta;
    /**
     * Player samples in ascending t, the order inherited from the sorted events;
     * interpolatePosition binary-searches this list.
     */
    private final List<PosSample> positions;
    /**
     * Equipment samples in ascending t; equipmentAt returns the last one at or before the query
     * time.
     */
    private final List<Equipment> equipment;
    /**
     * Boss samples in ascending t; bossAt interpolates only between neighbours that are close in
     * time and share a dimension.
     */
    private final List<BossSample> bossSamples;
    /**
     * One entry per broken, placed or exploded block, sorted by t at the end of index.
     */
    private final List<BlockOp> blockOps;
    private final List<Marker> markers;
    /**
     * Keyed by entity id; a later ENTITY_SPAWN with the same id replaces the earlier definition.
     */
    private final Map<Integer, EntityDef> entityDefs;
    /**
     * Entity snapshots in ascending t; each frame holds only the entries that parsed.
     */
    private final List<EntityFrame> entityFrames;
    /**
     * Largest clamped timestamp over every non-null typed event, including types the switch
     * ignores; 0 when there are none.
     */
    private final long durationMs;
    /**
     * Size of the sorted copy, so null events and unknown types are counted too.
     */
    private final int rawEventCount;
    /**
     * Number of DEATH events, matching the highest "Mort #n" marker label.
     */
    private final int deathCount;

    /** Metadonnees d'en-tete (record META). */
    public static final class Meta {
        public final int version;
        @Nullable public final String matchId;
        public final long startedAtEpochMs;
        /**
         * True only when the header's "anchor" field is exactly "server"; a missing or different
         * value gives false.
         */
        public final boolean serverAnchored;
        /** Seed du monde, null si absente ou illisible. */
        @Nullable public final Long seed;
        /**
         * Taken as-is from the header, "EXTENDED" when absent.
         */
        public final String mode;
        public final String modVersion;
        public final String mcVersion;

        Meta(int version, @Nullable String matchId, long startedAtEpochMs,
                boolean serverAnchored, @Nullable Long seed, String mode,
                String modVersion, String mcVersion) {
            this.version = version;
            this.matchId = matchId;
            this.startedAtEpochMs = startedAtEpochMs;
            this.serverAnchored = serverAnchored;
            this.seed = seed;
            this.mode = mode;
            this.modVersion = modVersion;
            this.mcVersion = mcVersion;
        }

        /** Vrai pour les replays anterieurs a la v2. */
        public boolean isV1() {
            // Any version below 2 counts, so 0 or a negative "v" is treated as a v1 replay as
            // well.
            return this.version < 2;
        }

        /**
         * Header used when no META record exists or its data is null: version 1, no match id,
         * start time 0, local anchor, no seed.
         */
        static Meta v1Fallback() {
            return new Meta(1, null, 0L, false, null, "EXTENDED", "unknown", "unknown");
        }
    }

    /** Echantillon de position (record POSITION). */
    public static final class PosSample {
        /**
         * Milliseconds on the replay clock, never negative because index clamps it to at least 0.
         */
        public final long t;
        public final double x;
        public final double y;
        public final double z;
        public final float yaw;
        public final float pitch;
        /**
         * Defaults to 20 when the record has no "health" field, while boss samples default to 0.
         */
        public final float health;
        public final String dimension;
        /**
         * Bit set read from the "f" field; each accessor below tests one EventTypes bit, so
         * several may be set at once.
         */
        public final int flags;

        PosSample(long t, double x, double y, double z, float yaw, float pitch,
                float health, String dimension, int flags) {
            this.t = t;
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.pitch = pitch;
            this.health = health;
            this.dimension = dimension;
            this.flags = flags;
        }

        public boolean isSneaking() {
            return (this.flags & EventTypes.FLAG_SNEAKING) != 0;
        }

        public boolean isFlying() {
            return (this.flags & EventTypes.FLAG_FLYING) != 0;
        }

        public boolean isSwinging() {
            return (this.flags & EventTypes.FLAG_SWINGING) != 0;
        }
    }

    /** Equipement echantillonne (record EQUIPMENT), null = slot vide. */
    public static final class Equipment {
        /** Instance vide reutilisee comme valeur par defaut. */
        public static final Equipment EMPTY = new Equipment(0L, null, null, null, null, null, null);

        /**
         * Time from which this loadout applies until the next sample.
         */
        public final long t;
        @Nullable public final String mainHand;
        @Nullable public final String offHand;
        @Nullable public final String helmet;
        @Nullable public final String chestplate;
        @Nullable public final String leggings;
        @Nullable public final String boots;

        Equipment(long t, @Nullable String mainHand, @Nullable String offHand,
                @Nullable String helmet, @Nullable String chestplate,
                @Nullable String leggings, @Nullable String boots) {
            this.t = t;
            this.mainHand = mainHand;
            this.offHand = offHand;
            this.helmet = helmet;
            this.chestplate = chestplate;
            this.leggings = leggings;
            this.boots = boots;
        }

        /**
         * True only when all six slots are null, as for EMPTY or a record with none of its keys.
         */
        public boolean isEmpty() {
            return this.mainHand == null && this.offHand == null
                    && this.helmet == null && this.chestplate == null
                    && this.leggings == null && this.boots == null;
        }
    }

    /** Position du boss (record BOSS_POSITION). */
    public static final class BossSample {
        public final long t;
        public final double x;
        public final double y;
        public final double z;
        public final float yaw;
        public final float health;
        /**
         * Defaults to "minecraft:the_end" when the record has no "dim", unlike player samples,
         * which default to the overworld.
         */
        public final String dimension;

        BossSample(long t, double x, double y, double z, float yaw, float health,
                String dimension) {
            this.t = t;
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.health = health;
            this.dimension = dimension;
        }
    }

    /** Operation sur bloc (record BLOCK_BREAK, BLOCK_PLACE ou EXPLOSION). */
    public static final class BlockOp {
        public final long t;
        /** Position compactee via {@link BlockPos#m_121878_}. */
        public final long posKey;
        /** Bloc pose, null pour une cassure ou un bloc detruit par explosion. */
        @Nullable public final String blockId;
        public final String dimension;

        BlockOp(long t, long posKey, @Nullable String blockId, String dimension) {
            this.t = t;
            this.posKey = posKey;
            this.blockId = blockId;
            this.dimension = dimension;
        }

        public BlockPos pos() {
            // Rebuilds the position from posKey, the reverse of the packing done in addBlockOp and
            // addExplosion.
            return BlockPos.m_122022_(this.posKey);
        }
    }

    /** Definition d'une entite enregistree (record ENTITY_SPAWN). */
    public static final class EntityDef {
        public final int id;
        public final String typeId;
        @Nullable public final String customName;
        /**
         * False unless the spawn record has a non-null "b" that reads as true.
         */
        public final boolean baby;
        /** Item associe a l'entite, null si aucun. */
        @Nullable public final String itemId;
        /** Nombre d'items, 0 sans item. */
        public final int itemCount;

        EntityDef(int id, String typeId, @Nullable String customName, boolean baby,
                @Nullable String itemId, int itemCount) {
            this.id = id;
            this.typeId = typeId;
            this.customName = customName;
            this.baby = baby;
            this.itemId = itemId;
            this.itemCount = itemCount;
        }
    }

    /**
     * Instantane d'entites : un tableau par flux, chaque index designe la meme
     * entite dans chaque tableau.
     */
    public static final class EntityFrame {
        public final long t;
        public final String dimension;
        /**
         * Parallel arrays: index k in ids, x, y, z and yaw describes the same entity, and all five
         * have the same length.
         */
        public final int[] ids;
        public final double[] x;
        public final double[] y;
        public final double[] z;
        public final float[] yaw;

        EntityFrame(long t, String dimension, int[] ids, double[] x, double[] y,
                double[] z, float[] yaw) {
            this.t = t;
            this.dimension = dimension;
            this.ids = ids;
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
        }

        /**
         * Number of entities, taken from ids because all arrays share its length.
         */
        public int size() {
            return this.ids.length;
        }
    }

    public enum MarkerKind {
        DEATH,
        ADVANCEMENT,
        LUCKY_BLOCK,
        DIMENSION_CHANGE
    }

    /** Repere temporel de la timeline. */
    public static final class Marker {
        public final long t;
        public final MarkerKind kind;
        /**
         * Text shown on the timeline, for example "Mort #2", an advancement title or a short
         * dimension name.
         */
        public final String label;

        Marker(long t, MarkerKind kind, String label) {
            this.t = t;
            this.kind = kind;
            this.label = label;
        }
    }

    /**
     * Only called from index, which keeps no other reference to these collections, so the wrapped
     * lists do not change afterwards.
     */
    private ReplayData(Meta meta, List<PosSample> positions, List<Equipment> equipment,
            List<BossSample> bossSamples, List<BlockOp> blockOps, List<Marker> markers,
            Map<Integer, EntityDef> entityDefs, List<EntityFrame> entityFrames,
            long durationMs, int rawEventCount, int deathCount) {
        this.meta = meta;
        this.positions = Collections.unmodifiableList(positions);
        this.equipment = Collections.unmodifiableList(equipment);
        this.bossSamples = Collections.unmodifiableList(bossSamples);
        this.blockOps = Collections.unmodifiableList(blockOps);
        this.markers = Collections.unmodifiableList(markers);
        this.entityDefs = Collections.unmodifiableMap(entityDefs);
        this.entityFrames = Collections.unmodifiableList(entityFrames);
        this.durationMs = durationMs;
        this.rawEventCount = rawEventCount;
        this.deathCount = deathCount;
    }

    /** Construit l'index a partir des evenements lus sur disque (tries aussi ici). */
    public static ReplayData index(List<ReplayEvent> events) {
        List<ReplayEvent> sorted = new ArrayList<>(events);
        // List.sort is stable, so events with equal timestamps keep their file order. Every list
        // built below inherits ascending t, and the binary searches and marker scans depend on
        // that. Null events sort first and are skipped below.
        sorted.sort(Comparator.nullsFirst(Comparator.comparingLong((ReplayEvent e) -> e.t)));

        // Replaced by each META event met in the loop, so with several headers the one with the
        // greatest timestamp wins.
        Meta meta = Meta.v1Fallback();
        List<PosSample> positions = new ArrayList<>();
        List<Equipment> equipment = new ArrayList<>();
        List<BossSample> bossSamples = new ArrayList<>();
        List<BlockOp> blockOps = new ArrayList<>();
        List<Marker> markers = new ArrayList<>();
        Map<Integer, EntityDef> entityDefs = new HashMap<>();
        List<EntityFrame> entityFrames = new ArrayList<>();
        long duration = 0;
        int deaths = 0;

        // The events are already in ascending order, so each append below keeps its target list
        // ordered by t.
        for (ReplayEvent event : sorted) {
            if (event == null || event.type == null) {
                continue;
            }
            JsonObject d = event.data;
            // Negative timestamps become 0; because max is monotone, the order from the sort still
            // holds after clamping.
            long t = Math.max(0L, event.t);
            duration = Math.max(duration, t);

            switch (event.type) {
                case "META":
                    meta = parseMeta(d);
                    break;

                case "POSITION":
                    if (d != null) {
                        // Records without data are dropped, as they are for the other sample
                        // types; missing fields take the defaults given here.
                        positions.add(new PosSample(
                                t,
                                num(d, "x", 0),
                                num(d, "y", 0),
                                num(d, "z", 0),
                                (float) num(d, "yaw", 0),
                                (float) num(d, "pitch", 0),
                                (float) num(d, "health", 20),
                                str(d, "dim", DEFAULT_DIMENSION),
                                (int) num(d, "f", 0)));
                    }
                    break;

                case "EQUIPMENT":
                    if (d != null) {
                        // Each slot key that is absent or unreadable stays null, meaning an empty
                        // slot.
                        equipment.add(new Equipment(
                                t,
                                strOrNull(d, "mh"),
                                strOrNull(d, "oh"),
                                strOrNull(d, "h"),
                                strOrNull(d, "c"),
                                strOrNull(d, "l"),
                                strOrNull(d, "b")));
                    }
                    break;

                case "BOSS_POSITION":
                    if (d != null) {
                        bossSamples.add(new BossSample(
                                t,
                                num(d, "x", 0),
                                num(d, "y", 0),
                                num(d, "z", 0),
                                (float) num(d, "yaw", 0),
                                (float) num(d, "health", 0),
                                str(d, "dim", "minecraft:the_end")));
                    }
                    break;

                case "BLOCK_BREAK":
                    // A break is stored with a null blockId, the same as a block removed by an
                    // explosion.
                    addBlockOp(blockOps, t, d, null);
                    break;

                case "BLOCK_PLACE":
                    // When "block" is missing the op has a null blockId and cannot be told apart
                    // from a break.
                    addBlockOp(blockOps, t, d, strOrNull(d, "block"));
                    break;

                case "EXPLOSION":
                    // One explosion record can add many ops that all share timestamp t.
                    addExplosion(blockOps, t, d);
                    break;

                case "ENTITY_SPAWN":
                    addEntityDef(entityDefs, d);
                    break;

                case "ENTITY_STATE":
                    addEntityFrame(entityFrames, t, d);
                    break;

                case "DEATH":
                    // Incremented before the label is built, so the first death is "Mort #1", the
                    // second "Mort #2", and so on in time order.
                    deaths++;
                    markers.add(new Marker(t, MarkerKind.DEATH, "Mort #" + deaths));
                    break;

                case "ADVANCEMENT":
                    String title = d != null ? str(d, "title", "?") : "?";
                    markers.add(new Marker(t, MarkerKind.ADVANCEMENT, title));
                    break;

                case "LUCKY_BLOCK":
                    // The number shown comes from the record's "count" field, not from how many
                    // lucky block markers have been seen; with no data the label is "Lucky block
                    // #0".
                    int count = d != null ? (int) num(d, "count", 0) : 0;
                    markers.add(new Marker(t, MarkerKind.LUCKY_BLOCK, "Lucky block #" + count));
                    break;

                case "DIMENSION_CHANGE":
                    String to = d != null ? str(d, "to", "?") : "?";
                    // The label drops the namespace, so "minecraft:the_nether" becomes
                    // "the_nether".
                    markers.add(new Marker(t, MarkerKind.DIMENSION_CHANGE, shortDimension(to)));
                    break;

                default:
                    // Autres types d'evenements : ignores.
                    break;
            }
        }

        // List.sort is stable, so ops with the same t, such as the blocks of one explosion, keep
        // their insertion order.
        blockOps.sort(Comparator.comparingLong(op -> op.t));

        LOGGER.info("Replay indexe : v{}, {} evenements, {} positions, {} boss, {} ops blocs, {} entites / {} instantanes, {} reperes, duree {} ms",
                meta.version, sorted.size(), positions.size(), bossSamples.size(),
                blockOps.size(), entityDefs.size(), entityFrames.size(), markers.size(), duration);

        // The raw event count is the sorted size, which includes null events skipped in the loop.
        return new ReplayData(meta, positions, equipment, bossSamples, blockOps,
                markers, entityDefs, entityFrames, duration, sorted.size(), deaths);
    }

    /** Enregistre la definition d'une entite (record ENTITY_SPAWN), ignoree sans id ni type. */
    private static void addEntityDef(Map<Integer, EntityDef> out, @Nullable JsonObject d) {
        // An id is required; the type check below also drops definitions whose "t" is missing or
        // unreadable.
        if (d == null || !d.has("i")) {
            return;
        }
        // The id is read as a double and cast, so 7.9 becomes 7.
        int id = (int) num(d, "i", 0);
        String typeId = strOrNull(d, "t");
        if (typeId == null) {
            return;
        }
        String itemId = strOrNull(d, "it");
        // put overwrites any earlier definition with the same id, so the last spawn record in time
        // order wins.
        out.put(id, new EntityDef(
                id,
                typeId,
                strOrNull(d, "n"),
                d.has("b") && !d.get("b").isJsonNull() && d.get("b").getAsBoolean(),
                itemId,
                itemId == null ? 0 : Math.max(1, (int) num(d, "c", 1))));
    }

    /**
     * Parse un instantane d'entites (record ENTITY_STATE). Les entrees
     * malformees sont ignorees, la frame reste exploitable.
     */
    private static void addEntityFrame(List<EntityFrame> out, long t, @Nullable JsonObject d) {
        // Empty or malformed "e" lists add no frame, so entitiesAt never sees a zero-size
        // snapshot.
        if (d == null || !d.has("e") || !d.get("e").isJsonArray()) {
            return;
        }
        JsonArray entries = d.getAsJsonArray("e");
        int count = entries.size();
        if (count == 0) {
            return;
        }
        int[] ids = new int[count];
        double[] x = new double[count];
        double[] y = new double[count];
        double[] z = new double[count];
        float[] yaw = new float[count];
        // Next free slot in the arrays; it only advances after all five values of an entry have
        // been read.
        int kept = 0;
        for (JsonElement element : entries) {
            if (!element.isJsonArray()) {
                continue;
            }
            JsonArray entry = element.getAsJsonArray();
            if (entry.size() < 5) {
                continue;
            }
            try {
                // If a later getter throws, kept is not incremented, so the partly written slot is
                // overwritten by the next entry and the arrays stay aligned.
                ids[kept] = entry.get(0).getAsInt();
                x[kept] = entry.get(1).getAsDouble();
                y[kept] = entry.get(2).getAsDouble();
                z[kept] = entry.get(3).getAsDouble();
                yaw[kept] = entry.get(4).getAsFloat();
                kept++;
            } catch (RuntimeException ignored) {
                // Entree malformee : ignoree, la frame reste exploitable.
            }
        }
        if (kept == 0) {
            return;
        }
        // Trims the arrays to the kept entries; for example, four entries with one malformed give
        // arrays of length 3.
        if (kept < count) {
            ids = Arrays.copyOf(ids, kept);
            x = Arrays.copyOf(x, kept);
            y = Arrays.copyOf(y, kept);
            z = Arrays.copyOf(z, kept);
            yaw = Arrays.copyOf(yaw, kept);
        }
        // Frames read their dimension from "d", while other records use "dim".
        out.add(new EntityFrame(t, str(d, "d", DEFAULT_DIMENSION), ids, x, y, z, yaw));
    }

    private static Meta parseMeta(@Nullable JsonObject d) {
        if (d == null) {
            return Meta.v1Fallback();
        }
        Long seed = null;
        // Seeds are read from the text rather than through num, because a double cannot hold every
        // 64-bit value and large seeds would lose digits.
        if (d.has("seed") && !d.get("seed").isJsonNull()) {
            try {
                // Lue comme chaine puis convertie en long.
                seed = Long.parseLong(d.get("seed").getAsString());
            } catch (NumberFormatException e) {
                LOGGER.warn("Seed illisible dans l'en-tete du replay : {}", d.get("seed"));
            }
        }
        // Fields absent from the header fall back to v1-style defaults: version 1, start time 0,
        // mode "EXTENDED", versions "unknown".
        return new Meta(
                (int) num(d, "v", 1),
                strOrNull(d, "matchId"),
                (long) num(d, "startedAtEpochMs", 0),
                "server".equals(str(d, "anchor", "local")),
                seed,
                str(d, "mode", "EXTENDED"),
                str(d, "modVersion", "unknown"),
                str(d, "mcVersion", "unknown"));
    }

    private static void addBlockOp(List<BlockOp> out, long t, @Nullable JsonObject d,
            @Nullable String blockId) {
        if (d == null) {
            return;
        }
        // Coordinates go through num and an int cast, which truncates toward zero, so 12.7 becomes
        // 12 and -3.2 becomes -3.
        BlockPos pos = new BlockPos((int) num(d, "x", 0), (int) num(d, "y", 0), (int) num(d, "z", 0));
        out.add(new BlockOp(t, pos.m_121878_(), blockId, str(d, "dim", DEFAULT_DIMENSION)));
    }

    private static void addExplosion(List<BlockOp> out, long t, @Nullable JsonObject d) {
        if (d == null || !d.has("blocks") || !d.get("blocks").isJsonArray()) {
            return;
        }
        // Every block in the explosion is stored under the explosion's dimension and timestamp.
        String dim = str(d, "dim", DEFAULT_DIMENSION);
        for (JsonElement element : d.getAsJsonArray("blocks")) {
            if (!element.isJsonArray()) {
                continue;
            }
            JsonArray coords = element.getAsJsonArray();
            if (coords.size() < 3) {
                continue;
            }
            // Each entry is an array of at least three integers x, y, z; longer arrays have their
            // extra values ignored.
            BlockPos pos = new BlockPos(coords.get(0).getAsInt(), coords.get(1).getAsInt(), coords.get(2).getAsInt());
            out.add(new BlockOp(t, pos.m_121878_(), null, dim));
        }
    }

    public Meta meta() {
        return this.meta;
    }

    public List<PosSample> positions() {
        return this.positions;
    }

    public List<BossSample> bossSamples() {
        return this.bossSamples;
    }

    public List<BlockOp> blockOps() {
        return this.blockOps;
    }

    public List<Marker> markers() {
        return this.markers;
    }

    public long durationMs() {
        return this.durationMs;
    }

    public int rawEventCount() {
        return this.rawEventCount;
    }

    public int deathCount() {
        return this.deathCount;
    }

    /**
     * Depends on player positions alone, so a replay with markers or block ops but no positions
     * still counts as empty.
     */
    public boolean isEmpty() {
        return this.positions.isEmpty();
    }

    /**
     * Position interpolee a l'instant {@code t} (ms). Avant le premier
     * echantillon on reste sur la premiere position, apres le dernier sur la
     * derniere. Entre deux echantillons de la meme dimension, tout est
     * interpole lineairement (angles sur le chemin le plus court).
     */
    @Nullable
    public PosSample positionAt(double t) {
        // Returns a new sample when it interpolates and a stored one otherwise, so callers should
        // not compare results by identity.
        return interpolatePosition(t);
    }

    @Nullable
    private PosSample interpolatePosition(double t) {
        if (this.positions.isEmpty()) {
            return null;
        }
        // Finds the last sample whose t is at or below the query; -1 means the query comes before
        // every sample.
        int i = lastIndexAtOrBefore(this.positions.size(), idx -> this.positions.get(idx).t, t);
        if (i < 0) {
            return this.positions.get(0);
        }
        // At or past the last sample there is no right neighbour, so the last position is held.
        if (i >= this.positions.size() - 1) {
            return this.positions.get(this.positions.size() - 1);
        }
        PosSample a = this.positions.get(i);
        PosSample b = this.positions.get(i + 1);
        // Equal timestamps would make the divisor below zero, so a duplicate-time pair returns the
        // earlier sample.
        if (!a.dimension.equals(b.dimension) || b.t <= a.t) {
            // Dimensions differentes ou temps non croissants : pas d'interpolation.
            return a;
        }
        // Example: a.t = 100, b.t = 200, t = 150 gives f = 0.5; a sample at x = 0 and one at x =
        // 10 yield x = 5.
        double f = clamp01((t - a.t) / (b.t - a.t));
        // Flags are not blended: the result takes a's flags while f is below 0.5 and b's from 0.5
        // on, so at t = 150 above they come from b.
        return new PosSample(
                (long) t,
                lerp(a.x, b.x, f),
                lerp(a.y, b.y, f),
                lerp(a.z, b.z, f),
                lerpAngle(a.yaw, b.yaw, f),
                (float) lerp(a.pitch, b.pitch, f),
                (float) lerp(a.health, b.health, f),
                a.dimension,
                f < 0.5D ? a.flags : b.flags);
    }

    /** Equipement actif a l'instant {@code t} (dernier echantillon <= t). */
    public Equipment equipmentAt(double t) {
        if (this.equipment.isEmpty()) {
            return Equipment.EMPTY;
        }
        // Same search as lastIndexAtOrBefore, written inline over the equipment list.
        int lo = 0;
        int hi = this.equipment.size() - 1;
        int found = -1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            if (this.equipment.get(mid).t <= t) {
                found = mid;
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        // A time before the first sample gives EMPTY rather than null, so callers can always read
        // slots.
        return found < 0 ? Equipment.EMPTY : this.equipment.get(found);
    }

    /**
     * Position interpolee du boss ; null avant le premier echantillon ou plus
     * de 500 ms apres le dernier echantillon atteint.
     */
    @Nullable
    public BossSample bossAt(double t) {
        if (this.bossSamples.isEmpty()) {
            return null;
        }
        // -1 means the query is before the first boss sample, and the boss is not shown.
        int i = lastIndexAtOrBefore(this.bossSamples.size(), idx -> this.bossSamples.get(idx).t, t);
        if (i < 0) {
            return null;
        }
        BossSample a = this.bossSamples.get(i);
        if (i >= this.bossSamples.size() - 1) {
            // After the last sample the boss stays visible for 500 ms: with the last sample at
            // 1000, t = 1400 returns it and t = 1600 returns null.
            return (t - a.t) <= 500.0D ? a : null;
        }
        BossSample b = this.bossSamples.get(i + 1);
        // Neighbours more than 500 ms apart or in different dimensions are not blended; the
        // earlier sample is held for up to 500 ms, then the boss disappears.
        if (b.t - a.t > 500 || !a.dimension.equals(b.dimension)) {
            return (t - a.t) <= 500.0D ? a : null;
        }
        // The gap is known to be at most 500 ms and the dimensions equal here; with a.t == b.t, f
        // is NaN and the blended values are NaN.
        double f = clamp01((t - a.t) / (b.t - a.t));
        return new BossSample(
                (long) t,
                lerp(a.x, b.x, f),
                lerp(a.y, b.y, f),
                lerp(a.z, b.z, f),
                lerpAngle(a.yaw, b.yaw, f),
                (float) lerp(a.health, b.health, f),
                a.dimension);
    }

    /**
     * Instantane d'entites interpole a {@code t} (ms) : entites presentes dans
     * les deux instantanes bornants interpolees lineairement (angles sur le
     * plus court chemin), entites absentes du suivant maintenues telles
     * quelles. null avant le premier instantane ; pas d'interpolation entre
     * deux instantanes distants de plus de 600 ms ou de dimensions differentes.
     */
    @Nullable
    public EntityFrame entitiesAt(double t) {
        if (this.entityFrames.isEmpty()) {
            return null;
        }
        // -1 means t precedes the first snapshot, so no entities are drawn.
        int i = lastIndexAtOrBefore(this.entityFrames.size(), idx -> this.entityFrames.get(idx).t, t);
        if (i < 0) {
            return null;
        }
        EntityFrame a = this.entityFrames.get(i);
        // The last snapshot is held with no time limit, unlike the boss, which disappears 500 ms
        // after its last sample.
        if (i >= this.entityFrames.size() - 1) {
            return a;
        }
        EntityFrame b = this.entityFrames.get(i + 1);
        // Snapshots more than ENTITY_INTERPOLATION_MAX_GAP_MS apart or in different dimensions are
        // not blended; the earlier one is returned unchanged.
        if (b.t - a.t > ENTITY_INTERPOLATION_MAX_GAP_MS || !a.dimension.equals(b.dimension)) {
            return a;
        }
        double f = clamp01((t - a.t) / (b.t - a.t));
        // Maps entity id to its slot in b so each entity of a finds its partner in constant time;
        // sized at twice b's size so it is unlikely to resize.
        Map<Integer, Integer> indexInB = new HashMap<>(b.size() * 2);
        for (int k = 0; k < b.size(); k++) {
            indexInB.put(b.ids[k], k);
        }
        int size = a.size();
        double[] x = new double[size];
        double[] y = new double[size];
        double[] z = new double[size];
        float[] yaw = new float[size];
        // The result keeps a's entity list and order: entities present only in b do not appear
        // until b becomes the lower snapshot.
        for (int k = 0; k < size; k++) {
            Integer j = indexInB.get(a.ids[k]);
            // An entity missing from b keeps a's position and yaw.
            if (j == null) {
                x[k] = a.x[k];
                y[k] = a.y[k];
                z[k] = a.z[k];
                yaw[k] = a.yaw[k];
            } else {
                x[k] = lerp(a.x[k], b.x[j], f);
                y[k] = lerp(a.y[k], b.y[j], f);
                z[k] = lerp(a.z[k], b.z[j], f);
                yaw[k] = lerpAngle(a.yaw[k], b.yaw[j], f);
            }
        }
        // The ids array is shared with snapshot a rather than copied; only the coordinate and yaw
        // arrays are new.
        return new EntityFrame((long) t, a.dimension, a.ids, x, y, z, yaw);
    }

    /** Definition d'une entite, null si l'id est inconnu. */
    @Nullable
    public EntityDef entityDef(int id) {
        return this.entityDefs.get(id);
    }

    public int entityCount() {
        return this.entityDefs.size();
    }

    public boolean hasEntities() {
        return !this.entityFrames.isEmpty();
    }

    /** Premier repere a plus d'1 ms apres {@code t}, -1 sinon. */
    public long nextMarkerAfter(double t) {
        // Linear scan over markers in ascending order; the 1 ms margin means a call made exactly
        // at a marker's time moves past it, e.g. t = 1000 skips a marker at 1001 and returns one
        // at 1002.
        for (Marker marker : this.markers) {
            if (marker.t > t + 1.0D) {
                return marker.t;
            }
        }
        return -1L;
    }

    /** Dernier repere a plus d'1 ms avant {@code t}, -1 sinon. */
    public long previousMarkerBefore(double t) {
        long best = -1L;
        for (Marker marker : this.markers) {
            // Stops at the first marker not at least 1 ms before t, which relies on ascending
            // order; with markers at 500 and 999 and t = 1000, the result is 500.
            if (marker.t < t - 1.0D) {
                best = marker.t;
            } else {
                break;
            }
        }
        return best;
    }

    /**
     * Resout une cle de dimension enregistree ("minecraft:the_nether") en
     * {@link ResourceKey} de {@link Level}, repli sur l'overworld si invalide.
     */
    public static ResourceKey<Level> dimensionKey(String dimension) {
        // Accepts full keys such as "minecraft:the_nether"; a string this call cannot turn into a
        // ResourceLocation takes the null branch below.
        ResourceLocation location = ResourceLocation.m_135820_(dimension);
        return location == null
                ? Level.f_46428_
                : ResourceKey.m_135785_(Registries.f_256858_, location);
    }

    public static String shortDimension(String dimension) {
        // Only the first colon is used, so "minecraft:the_end" gives "the_end" and a string
        // without a colon is returned unchanged.
        int colon = dimension.indexOf(':');
        return colon >= 0 ? dimension.substring(colon + 1) : dimension;
    }

    /** Dernier index [0, size[ dont {@code timeAt(index)} <= t, -1 si aucun. */
    private static int lastIndexAtOrBefore(int size, IntToLongFunction timeAt, double t) {
        // Binary search that needs timeAt to be non-decreasing in index. Example: times [0, 100,
        // 200] give 1 for t = 150, 2 for t = 250 and -1 for t = -5.
        int lo = 0;
        int hi = size - 1;
        int found = -1;
        while (lo <= hi) {
            // The unsigned shift halves the sum without turning it negative even if lo + hi
            // overflows int.
            int mid = (lo + hi) >>> 1;
            if (timeAt.applyAsLong(mid) <= t) {
                found = mid;
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        return found;
    }

    private static double lerp(double a, double b, double f) {
        return a + (b - a) * f;
    }

    private static float lerpAngle(float a, float b, double f) {
        // Brings the difference into [-180, 180) to take the short way round. Example: a = 350, b
        // = 10 gives delta 20, so f = 0.5 yields 360; a = 10, b = 350 gives delta -20. The result
        // is not wrapped back into [0, 360).
        float delta = (((b - a) % 360.0F) + 540.0F) % 360.0F - 180.0F;
        return a + (float) (delta * f);
    }

    private static double clamp01(double v) {
        // Keeps interpolation factors within [0, 1] so a query outside the pair's interval never
        // extrapolates.
        return v < 0.0D ? 0.0D : Math.min(v, 1.0D);
    }

    private static double num(@Nullable JsonObject o, String key, double fallback) {
        // Missing keys and JSON null both yield the fallback, so callers pass defaults instead of
        // checking for presence.
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) {
            return fallback;
        }
        try {
            // A value that cannot be read as a number, such as text like "abc" or a nested object,
            // throws here and falls back instead of aborting the whole index.
            return o.get(key).getAsDouble();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static String str(@Nullable JsonObject o, String key, String fallback) {
        // Unlike strOrNull, never returns null as long as the fallback is not null.
        String value = strOrNull(o, key);
        return value == null ? fallback : value;
    }

    @Nullable
    private static String strOrNull(@Nullable JsonObject o, String key) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) {
            return null;
        }
        try {
            // Numbers and booleans come back as their text form; values that cannot be read as a
            // string throw and yield null.
            return o.get(key).getAsString();
        } catch (RuntimeException ignored) {
            return null;
        }
    }
}
