package com.valranix.ranked.replay.packet;

import com.valranix.ranked.replay.format.SelfState;
import com.mojang.logging.LogUtils;

import io.netty.buffer.Unpooled;

import java.io.IOException;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.FriendlyByteBuf;

import org.slf4j.Logger;

/**
 * Une piste : l'index de trames d'un joueur ET sa marionnette ({@link GhostPuppet},
 * un {@link ReplayGhostPlayer} anime depuis les trames self).
 */
final class GhostTrack {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** ID d'entite du fantome principal. */
    static final int PRIMARY_ENTITY_ID = 2_000_000_001;
    /** ID d'entite du fantome adverse. */
    static final int OPPONENT_ENTITY_ID = 2_000_000_002;

    private final ReplayIndex index;
    private final String playerName;
    private final String playerUuid;

    private final GhostPuppet puppet;

    /** Curseur de lecture : index (dans les trames SELF) de la prochaine trame a consommer. */
    private int slot = 0;
    /** Dernier etat memorise ; filet pour l'interpolation. */
    @Nullable
    private SelfState latest = null;

    // Cache des deux trames encadrant le curseur pour l'interpolation.
    private int cachedSlot = -1;
    @Nullable
    private SelfState cachedBefore = null;
    @Nullable
    private SelfState cachedAfter = null;

    GhostTrack(ReplayIndex index, int entityId, String playerName, String playerUuid) {
        this.index = index;
        this.playerName = playerName;
        this.playerUuid = playerUuid;
        this.puppet = new GhostPuppet(entityId, playerName, playerUuid);
    }

    /**
     * Applique dans l'ordre les trames self atteintes par {@code cursorMs}, puis avance le
     * curseur. Les etats intermediaires sont poses sans position, le dernier avec.
     *
     * <p>Avec {@code jump} : pose directement l'etat au curseur sans rien rattraper.
     */
    void advanceTo(double cursorMs, @Nullable ClientLevel level, boolean jump) {
        if (jump) {
            int anchor = index.selfSlotAtOrBefore(cursorMs);
            // With no frame at or before the cursor, frame 0 is applied even though its time is
            // after the cursor.
            slot = anchor < 0 ? 0 : anchor;
            SelfState anchorState = read(slot);
            if (anchorState != null) {
                // Only a change names the dimension: the anchor takes that of the last state that did.
                for (int s = slot; anchorState.dimension == null && s-- > 0; ) {
                    SelfState earlier = read(s);
                    if (earlier != null) anchorState.dimension = earlier.dimension;
                }
                remember(anchorState);
                puppet.apply(level, anchorState, true);
                // If the anchor frame could not be read, slot is not advanced, so the next normal
                // advance reads it again and skips it.
                slot = Math.min(slot + 1, index.selfFrameCount());
            }
            return;
        }
        SelfState lastApplied = null;
        int consumed = 0;
        // Unreadable frames still advance slot, so a bad frame cannot stall the loop.
        while (slot < index.selfFrameCount() && index.timeAt(index.selfFrameIndexAt(slot)) <= cursorMs) {
            SelfState state = read(slot);
            slot++;
            if (state == null) {
                continue; // trame illisible : ignoree
            }
            // Every state is remembered before the previous one is applied, so apply checks
            // against the newest dimension reached in this tick.
            remember(state);
            // Application runs one state behind. With frames A, B and C reached, A and B are
            // applied without position and C with position.
            if (lastApplied != null) {
                puppet.apply(level, lastApplied, false);
            }
            lastApplied = state;
            consumed++;
        }
        if (lastApplied != null) {
            puppet.apply(level, lastApplied, true);
        }
        // This only logs; nothing limits how many states one call consumes.
        if (consumed > 40) {
            LOGGER.debug("Piste {} : {} etats consommes en un tick", playerName, consumed);
        }
    }

    /** Revient au debut et oublie tout. */
    void reset() {
        slot = 0;
        latest = null;
        cachedSlot = -1;
        cachedBefore = null;
        cachedAfter = null;
        puppet.reset();
    }

    @Nullable
    private SelfState read(int atSlot) {
        if (atSlot < 0 || atSlot >= index.selfFrameCount()) {
            return null;
        }
        try {
            byte[] payload = index.payload(index.selfFrameIndexAt(atSlot));
            FriendlyByteBuf in = new FriendlyByteBuf(Unpooled.wrappedBuffer(payload));
            try {
                return SelfState.decode(in);
            } finally {
                // Releasing in finally frees the wrapped buffer even when decoding throws.
                in.release();
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.debug("Trame self illisible ({}) : {}", playerName, e.toString());
            return null;
        }
    }

    /** Memorise l'etat et sa dimension AVANT la pose. */
    private void remember(SelfState state) {
        puppet.remember(state);
        latest = state;
    }

    /** Retire la marionnette du niveau qui la porte. */
    void despawn() {
        puppet.despawn();
    }

    /**
     * Etat self interpole a {@code cursorMs} entre les deux trames qui l'encadrent, ou
     * {@code null} s'il n'y a aucune trame avant le curseur. Position et tangage sont lerpes,
     * les lacets tournent du plus court chemin ; le reste vient de la trame precedente.
     */
    @Nullable
    SelfState interpolatedAt(double cursorMs) {
        int s = index.selfSlotAtOrBefore(cursorMs);
        if (s < 0) {
            return null;
        }
        // Both neighbouring frames are read again only when the slot changes. reset sets
        // cachedSlot to -1 to force a read.
        if (s != cachedSlot) {
            cachedSlot = s;
            cachedBefore = read(s);
            cachedAfter = (s + 1 < index.selfFrameCount()) ? read(s + 1) : null;
        }
        SelfState before = cachedBefore;
        if (before == null) {
            // If the frame before the cursor cannot be read, the last remembered state is
            // returned, which may be null.
            return latest;
        }
        SelfState after = cachedAfter;
        if (after == null) {
            return before;
        }
        long t0 = index.timeAt(index.selfFrameIndexAt(s));
        long t1 = index.timeAt(index.selfFrameIndexAt(s + 1));
        // Timestamps that do not increase cannot give a fraction, so the earlier frame is
        // returned.
        if (t1 <= t0) {
            return before;
        }
        double span = t1 - t0;
        // Au-dela de 0,5 s sans trame, pas d'interpolation.
        if (span > 500) {
            return before;
        }
        // For example, t0=1000, t1=1100 and cursor 1050 give f=0.5. f is clamped to between 0 and
        // 1.
        double f = Math.max(0.0, Math.min(1.0, (cursorMs - t0) / span));
        SelfState out = new SelfState();
        out.x = before.x + (after.x - before.x) * f;
        out.y = before.y + (after.y - before.y) * f;
        out.z = before.z + (after.z - before.z) * f;
        out.yaw = lerpAngle(before.yaw, after.yaw, f);
        out.pitch = (float) (before.pitch + (after.pitch - before.pitch) * f);
        out.headYaw = lerpAngle(before.headYaw, after.headYaw, f);
        // These fields are not interpolated and are taken from the earlier frame.
        out.flags = before.flags;
        out.pose = before.pose;
        out.health = before.health;
        out.dimension = before.dimension;
        return out;
    }

    /** Interpole un angle en degres par le plus court chemin. */
    private static float lerpAngle(float a, float b, double f) {
        // For example, a=350 and b=10 give d=20, so f=0.5 returns 360. The result is not wrapped
        // back into a fixed range.
        float d = (((b - a) % 360f) + 540f) % 360f - 180f;
        return a + (float) (d * f);
    }

    @Nullable
    ReplayGhostPlayer ghost() {
        return puppet.ghost();
    }

    @Nullable
    SelfState latest() {
        return latest;
    }

    /** Derniere dimension vue. */
    @Nullable
    String dimension() {
        return puppet.dimension();
    }

    String playerName() {
        return playerName;
    }

    String playerUuid() {
        return playerUuid;
    }

    ReplayIndex index() {
        return index;
    }

    boolean hasData() {
        return index.selfFrameCount() > 0;
    }
}
