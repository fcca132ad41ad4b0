package com.valranix.ranked.replay.format;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;

/**
 * État du compétiteur enregistré sur une trame du flux "self" : position, rotation, drapeaux,
 * posture, et en option santé, équipement, effets et dimension.
 *
 * Chaque trame porte un masque de présence des champs optionnels. Les items passent par le codec
 * de {@link FriendlyByteBuf} ; les effets sont encodés par id numérique de registre, et un id
 * inconnu au décodage est ignoré.
 */
public final class SelfState {

    // ── Masque de présence des champs optionnels ──
    /** Santé, absorption, faim, air, xp présents. */
    public static final int HAS_VITALS = 0x01;
    /** Les 6 emplacements d'équipement présents. */
    public static final int HAS_EQUIPMENT = 0x02;
    /** La liste d'effets présente. */
    public static final int HAS_EFFECTS = 0x04;
    /** Le nom de dimension présent, en fin de trame. */
    public static final int HAS_DIMENSION = 0x08;

    // ── Drapeaux d'état ──
    public static final int FLAG_SNEAKING = 0x01;
    /**
     * Flags go out as one byte, so only bits 0x01 to 0x80 survive the trip.
     */
    public static final int FLAG_SPRINTING = 0x02;
    public static final int FLAG_FALL_FLYING = 0x04;
    public static final int FLAG_SWIMMING = 0x08;
    public static final int FLAG_ON_GROUND = 0x10;
    public static final int FLAG_USING_ITEM = 0x20;
    public static final int FLAG_USING_OFFHAND = 0x40;
    public static final int FLAG_INVISIBLE = 0x80;

    // ── Drapeaux d'évènement (ponctuels) ──
    public static final int EVENT_SWING_MAIN = 0x01;
    public static final int EVENT_SWING_OFF = 0x02;
    /** Le joueur a été blessé. */
    public static final int EVENT_HURT = 0x04;
    /** Le joueur est mort. */
    public static final int EVENT_DEATH = 0x08;

    /** Ordre canonique des emplacements d'équipement, identique des deux côtés du fil. */
    public static final EquipmentSlot[] SLOTS = {
            EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND,
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    public double x;
    public double y;
    public double z;
    /** Rotation du corps en degrés. */
    public float yaw;
    public float pitch;
    /** Orientation de la tête : peut différer de celle du corps. */
    public float headYaw;
    /** Drapeaux {@code FLAG_*}. */
    public int flags;
    /** Drapeaux {@code EVENT_*}. */
    public int events;
    /** Posture du joueur. */
    public Pose pose = Pose.STANDING;

    // ── Champs optionnels ──
    public boolean hasVitals;
    /**
     * Defaults kept on decode when HAS_VITALS is absent.
     */
    public float health = 20f;
    public float absorption;
    public int food = 20;
    /** Air restant. */
    public int air = 300;
    public int xpLevel;
    public float xpProgress;
    public boolean hasEquipment;
    /**
     * Always 6 entries in SLOTS order. Decoding fills this array in place.
     */
    public final ItemStack[] equipment = {
            ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_,
            ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_};
    public boolean hasEffects;
    /** Effets actifs. */
    public List<MobEffectInstance> effects = List.of();

    /** Identifiant de la dimension du compétiteur ; {@code null} si absent. */
    @Nullable
    public String dimension;

    public void encode(FriendlyByteBuf buf) {
        int present = 0;
        if (hasVitals) present |= HAS_VITALS;
        if (hasEquipment) present |= HAS_EQUIPMENT;
        if (hasEffects) present |= HAS_EFFECTS;
        if (dimension != null) present |= HAS_DIMENSION;

        // The fixed part is written in this exact order, and decode reads it back in the same
        // order. Both sides must change together.
        buf.writeByte(present);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeFloat(yaw);
        buf.writeFloat(pitch);
        buf.writeFloat(headYaw);
        buf.writeByte(flags);
        buf.writeByte(events);
        // The ordinal ties the encoding to Pose's declaration order. Decode maps an unknown
        // ordinal to STANDING.
        buf.writeByte(pose.ordinal());

        if (hasVitals) {
            buf.writeFloat(health);
            buf.writeFloat(absorption);
            // Clamped because it is read back as an unsigned byte: 300 becomes 255, -5 becomes 0.
            buf.writeByte(Math.max(0, Math.min(food, 255)));
            // Clamped to the short range and read back signed, so negative air survives.
            buf.writeShort(Math.max(Short.MIN_VALUE, Math.min(air, Short.MAX_VALUE)));
            buf.m_130130_(Math.max(0, xpLevel));
            buf.writeFloat(xpProgress);
        }
        if (hasEquipment) {
            for (ItemStack stack : equipment) {
                // A null slot is written as the empty stack, so exactly 6 stacks are always
                // written.
                buf.m_130055_(stack == null ? ItemStack.f_41583_ : stack);
            }
        }
        if (hasEffects) {
            buf.m_130130_(effects.size());
            for (MobEffectInstance effect : effects) {
                buf.m_130130_(BuiltInRegistries.f_256974_.m_7447_(effect.m_19544_()));
                buf.writeByte(effect.m_19564_());
                // -1 is an infinite effect and is kept; readVarInt reads it back as -1.
                buf.m_130130_(Math.max(-1, effect.m_19557_()));
                // Bits 1, 2 and 4 follow the order of the last three MobEffectInstance constructor
                // arguments. decode unpacks them in the same order.
                int fl = (effect.m_19571_() ? 1 : 0)
                        | (effect.m_19572_() ? 2 : 0)
                        | (effect.m_19575_() ? 4 : 0);
                buf.writeByte(fl);
            }
        }
        if (dimension != null) {
            // Encodé en dernier, après les effets.
            buf.m_130070_(dimension);
        }
    }

    /** Décode une trame écrite par {@link #encode}. */
    public static SelfState decode(FriendlyByteBuf buf) {
        SelfState state = new SelfState();
        int present = buf.readUnsignedByte();
        state.x = buf.readDouble();
        state.y = buf.readDouble();
        state.z = buf.readDouble();
        state.yaw = buf.readFloat();
        state.pitch = buf.readFloat();
        state.headYaw = buf.readFloat();
        state.flags = buf.readUnsignedByte();
        state.events = buf.readUnsignedByte();
        int poseOrdinal = buf.readUnsignedByte();
        Pose[] poses = Pose.values();
        state.pose = poseOrdinal < poses.length ? poses[poseOrdinal] : Pose.STANDING;

        if ((present & HAS_VITALS) != 0) {
            state.hasVitals = true;
            state.health = buf.readFloat();
            state.absorption = buf.readFloat();
            state.food = buf.readUnsignedByte();
            state.air = buf.readShort();
            state.xpLevel = buf.m_130242_();
            state.xpProgress = buf.readFloat();
        }
        if ((present & HAS_EQUIPMENT) != 0) {
            state.hasEquipment = true;
            for (int i = 0; i < state.equipment.length; i++) {
                state.equipment[i] = buf.m_130267_();
            }
        }
        if ((present & HAS_EFFECTS) != 0) {
            state.hasEffects = true;
            int count = buf.m_130242_();
            // Capped by the readable bytes so a corrupt count cannot preallocate a huge list.
            List<MobEffectInstance> decoded = new ArrayList<>(Math.min(count, buf.readableBytes()));
            for (int i = 0; i < count; i++) {
                int id = buf.m_130242_();
                int amplifier = buf.readByte();
                int duration = buf.m_130242_();
                int effectFlags = buf.readUnsignedByte();
                MobEffect effect = BuiltInRegistries.f_256974_.m_7942_(id);
                // All fields of the entry are already consumed, so skipping it keeps the stream
                // aligned.
                if (effect == null) {
                    continue; // id inconnu du registre local : effet ignoré
                }
                decoded.add(new MobEffectInstance(effect, duration, amplifier,
                        (effectFlags & 1) != 0, (effectFlags & 2) != 0, (effectFlags & 4) != 0));
            }
            state.effects = decoded;
        }
        if ((present & HAS_DIMENSION) != 0) {
            state.dimension = buf.m_130277_();
        }
        return state;
    }

    /**
     * True when any bit of the mask is set.
     */
    public boolean is(int flag) {
        return (flags & flag) != 0;
    }

    public boolean happened(int event) {
        return (events & event) != 0;
    }
}
