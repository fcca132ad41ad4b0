/*
 * Client-side RemotePlayer that stands in for a recorded player during replay. The constructor
 * keeps the recorded UUID text and name and parses that text into the id used for cosmetic
 * lookups. apply() is called with each recorded SelfState and pushes position, pose, flags,
 * vitals, equipment, item use, effects and one-shot events onto the entity. Skin, cape and model
 * overrides come from GhostSkin, resolved from the stored UUID text and name; ReplayCameraView
 * reuses showAllSkinParts() and appearance() for the local camera player.
 */
package com.valranix.ranked.replay.packet;

import com.valranix.ranked.client.hud.GhostSkin;
import com.valranix.ranked.cosmetics.CosmeticCache;
import com.valranix.ranked.replay.format.SelfState;
import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

public final class ReplayGhostPlayer extends RemotePlayer {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Step count passed to m_6453_ and m_6541_ for interpolated moves.
     */
    private static final int LERP_STEPS = 2;
    /**
     * Compared squared: a 5-block move (25 < 36) is interpolated, a 7-block move (49 > 36) snaps.
     */
    private static final double TELEPORT_THRESHOLD = 6.0D;
    private static final byte ALL_SKIN_PARTS = (byte) 0x7F;

    private final String uuidText;
    private final java.util.UUID cosmeticId;
    private final String displayName;

    /**
     * False until the first positioned state, which therefore always snaps.
     */
    private boolean placed = false;
    private boolean hidden = false;

    /**
     * Last position applied through applyPosition(); states applied with applyPosition false leave
     * it unchanged, so the next delta spans all of them.
     */
    private double previousX;
    private double previousY;
    private double previousZ;

    public ReplayGhostPlayer(net.minecraft.client.multiplayer.ClientLevel level, GameProfile profile,
                             String recordedUuid) {
        super(level, profile);
        this.uuidText = recordedUuid;
        this.cosmeticId = parseUuid(recordedUuid, profile.getId());
        this.displayName = profile.getName();

        this.m_20242_(true);
        this.m_20331_(true);
        this.f_19794_ = true;
        showAllSkinParts(this);
    }

    /**
     * Writes ALL_SKIN_PARTS into the player's Player.f_36089_ data entry; static so it also works
     * on the local player.
     */
    static void showAllSkinParts(Player player) {
        player.m_20088_().m_135381_(Player.f_36089_, ALL_SKIN_PARTS);
    }

    /**
     * Malformed UUID text falls back to the profile id.
     */
    private static UUID parseUuid(String value, UUID fallback) {
        try {
            return java.util.UUID.fromString(value);
        } catch (RuntimeException e) {
            return fallback;
        }
    }


    public void apply(SelfState state, boolean applyPosition) {
        if (applyPosition) {
            applyPosition(state);
        }

        this.m_20124_(state.pose);
        this.m_20260_(state.is(SelfState.FLAG_SNEAKING));
        this.m_6858_(state.is(SelfState.FLAG_SPRINTING));
        this.m_20282_(state.is(SelfState.FLAG_SWIMMING));
        this.m_20115_(7, state.is(SelfState.FLAG_FALL_FLYING));
        this.m_6842_(state.is(SelfState.FLAG_INVISIBLE));
        this.m_6853_(state.is(SelfState.FLAG_ON_GROUND));

        // Vitals, equipment and effects are only touched when the state carries them, otherwise
        // the previous values stay.
        if (state.hasVitals) {
            this.m_21153_(state.health);
            this.m_7911_(state.absorption);
            this.m_20301_(state.air);
        }

        if (state.hasEquipment) {
            for (int i = 0; i < SelfState.SLOTS.length; i++) {
                ItemStack stack = state.equipment[i];
                // A null slot in the recording is set to ItemStack.f_41583_.
                this.m_8061_(SelfState.SLOTS[i], stack == null ? ItemStack.f_41583_ : stack);
            }
        }

        applyItemUse(state);

        if (state.hasEffects) {
            // Effects are cleared first so the recorded list replaces the current one; each entry
            // is copied into a new instance, so the entity never shares the recorded objects.
            this.m_21219_();
            for (MobEffectInstance effect : state.effects) {
                this.m_147207_(new MobEffectInstance(effect), null);
            }
        }

        if (state.happened(SelfState.EVENT_SWING_MAIN)) {
            this.m_21011_(InteractionHand.MAIN_HAND, false);
        }
        if (state.happened(SelfState.EVENT_SWING_OFF)) {
            this.m_21011_(InteractionHand.OFF_HAND, false);
        }
        if (state.happened(SelfState.EVENT_HURT)) {
            this.m_6053_(this.m_146908_());
        }
        // Only applied while m_21223_() is above zero, so repeated death events don't set it
        // again.
        if (state.happened(SelfState.EVENT_DEATH) && this.m_21223_() > 0.0F) {
            this.m_21153_(0.0F);
        }

        // Any living state resets f_20919_ to 0, including a state that follows a death.
        if (this.m_21223_() > 0.0F) {
            this.f_20919_ = 0;
        }
    }

    private void applyItemUse(SelfState state) {
        boolean using = state.is(SelfState.FLAG_USING_ITEM);
        InteractionHand hand = state.is(SelfState.FLAG_USING_OFFHAND)
                ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        try {
            if (using) {
                // Only started when not already using the same hand, so a continuing use isn't
                // restarted every state.
                if (!this.m_6117_() || this.m_7655_() != hand) {
                    this.m_6672_(hand);
                }
            } else if (this.m_6117_()) {
                this.m_5810_();
            }
        } catch (RuntimeException e) {
            LOGGER.debug("Utilisation d'objet non rejouee : {}", e.toString());
        }
    }

    public GhostSkin.Resolved appearance() {
        return GhostSkin.resolve(uuidText, displayName);
    }

    private void applyPosition(SelfState state) {
        double distanceSq = this.m_20275_(state.x, state.y, state.z);

        // Snap path: places the entity directly and passes Vec3.f_82478_ to m_20256_.
        if (!placed || distanceSq > TELEPORT_THRESHOLD * TELEPORT_THRESHOLD) {
            this.m_7678_(state.x, state.y, state.z, state.yaw, state.pitch);
            this.m_146867_();
            this.f_20885_ = state.headYaw;
            this.f_20886_ = state.headYaw;
            this.m_20256_(Vec3.f_82478_);
            placed = true;
        } else {
            this.m_6453_(state.x, state.y, state.z, state.yaw, state.pitch, LERP_STEPS, false);
            this.m_6541_(state.headYaw, LERP_STEPS);
            // Example: previous (10, 64, 10) and new (11, 64, 10.5) give m_20334_(1, 0, 0.5).
            this.m_20334_(state.x - previousX, state.y - previousY, state.z - previousZ);
        }

        previousX = state.x;
        previousY = state.y;
        previousZ = state.z;
    }

    @Override
    public ResourceLocation m_108560_() {
        return appearance().skin();
    }

    @Nullable
    @Override
    public ResourceLocation m_108561_() {
        // Returns null whenever CosmeticCache has a cape texture for cosmeticId, and m_108555_()
        // follows this result.
        if (CosmeticCache.forPlayer(cosmeticId).capeTexture() != null) return null;
        return appearance().cape();
    }

    @Override
    public String m_108564_() {
        return appearance().slim() ? "slim" : "default";
    }

    @Override
    public boolean m_108559_() {
        return true;
    }

    @Override
    public boolean m_108555_() {
        return m_108561_() != null;
    }

    @Override
    protected void m_6138_() {
    }

    public String recordedUuid() {
        return uuidText;
    }

    public java.util.UUID recordedId() {
        return cosmeticId;
    }

    public void setHidden(boolean value) {
        this.hidden = value;
    }

    @Override
    public boolean m_20145_() {
        // && binds tighter than ||: the hidden flag only has effect while cameraInsideHead() is
        // true, and the superclass result always applies.
        return hidden && cameraInsideHead() || super.m_20145_();
    }

    private static boolean cameraInsideHead() {
        Minecraft mc = Minecraft.m_91087_();
        // Also true when there is no Minecraft instance.
        return mc == null || mc.f_91066_.m_92176_().m_90612_();
    }

    @Override
    public boolean m_5833_() {
        return false;
    }

    public boolean m_7500_() {
        return false;
    }

    public Pose recordedPose() {
        return this.m_20089_();
    }
}
