package net.minecraft.world.entity;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;

/** Stand-in for Minecraft's LivingEntity: health, death, effects, equipment, swing/hurt/use state. */
public class LivingEntity extends Entity {
    private static final int SWING_DURATION = 6;
    private static final int HURT_DURATION = 10;

    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorption;
    private boolean dead;
    private float hurtDir;
    @Nullable
    private InteractionHand usedHand;

    /** swinging, swingingArm, swingTime */
    public boolean f_20911_;
    public InteractionHand f_20912_ = InteractionHand.MAIN_HAND;
    public int f_20913_;
    /** hurtTime, hurtDuration, deathTime */
    public int f_20916_;
    public int f_20917_;
    public int f_20919_;
    /** oAttackAnim, attackAnim */
    public float f_20920_;
    public float f_20921_;
    /** yBodyRot, yBodyRotO, yHeadRot, yHeadRotO */
    public float f_20883_;
    public float f_20884_;
    public float f_20885_;
    public float f_20886_;

    public LivingEntity(EntityType<? extends LivingEntity> type, @Nullable Level level) {
        super(type, level);
        this.health = m_21233_();
    }

    public float m_21233_() {
        return 20.0F;
    }

    public float m_21223_() {
        return health;
    }

    /** setHealth: kept between 0 and the maximum. */
    public void m_21153_(float health) {
        this.health = Math.max(0.0F, Math.min(health, m_21233_()));
    }

    public boolean m_21224_() {
        return health <= 0.0F;
    }

    /**
     * die: posts Forge's LivingDeathEvent; unless a handler cancels it the entity is dead from then on
     * (health 0, pose DYING). Dying twice does nothing.
     */
    public void m_6667_(DamageSource source) {
        if (dead || m_213877_()) return;
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        dead = true;
        health = 0.0F;
        m_20124_(Pose.DYING);
    }

    public float m_6103_() {
        return absorption;
    }

    public void m_7911_(float amount) {
        this.absorption = Math.max(0.0F, amount);
    }

    public Collection<MobEffectInstance> m_21220_() {
        return Collections.unmodifiableCollection(effects.values());
    }

    /** addEffect: replaces any instance of the same effect. */
    public boolean m_147207_(MobEffectInstance effect, @Nullable Entity source) {
        effects.put(effect.m_19544_(), effect);
        return true;
    }

    /** removeAllEffects: true when there was any. */
    public boolean m_21219_() {
        boolean any = !effects.isEmpty();
        effects.clear();
        return any;
    }

    public ItemStack m_6844_(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.f_41583_);
    }

    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack m_21205_() {
        return m_6844_(EquipmentSlot.MAINHAND);
    }

    public ItemStack m_21206_() {
        return m_6844_(EquipmentSlot.OFFHAND);
    }

    /** swing: starts the arm swing with the given hand. */
    public void m_21011_(InteractionHand hand, boolean updateSelf) {
        f_20911_ = true;
        f_20912_ = hand;
        f_20913_ = 0;
    }

    /** animateHurt: starts the hurt animation from the given direction. */
    public void m_6053_(float yaw) {
        hurtDir = yaw;
        f_20916_ = HURT_DURATION;
        f_20917_ = HURT_DURATION;
    }

    public float m_264297_() {
        return hurtDir;
    }

    public boolean m_6117_() {
        return usedHand != null;
    }

    /** getUsedItemHand: the hand in use, main hand when none is. */
    public InteractionHand m_7655_() {
        return usedHand == null ? InteractionHand.MAIN_HAND : usedHand;
    }

    public void m_6672_(InteractionHand hand) {
        usedHand = hand;
    }

    public void m_5810_() {
        usedHand = null;
    }

    public boolean m_21255_() {
        return m_20291_(FLAG_FALL_FLYING);
    }

    @Override
    public float m_6080_() {
        return f_20885_;
    }

    @Override
    public void m_5616_(float yHeadRot) {
        f_20885_ = yHeadRot;
    }

    /** lerpTo: there is no interpolation here, so the entity goes straight to the target. */
    public void m_6453_(double x, double y, double z, float yRot, float xRot, int steps, boolean teleport) {
        m_7678_(x, y, z, yRot, xRot);
    }

    /** lerpHeadTo: straight to the target, as lerpTo. */
    public void m_6541_(float yHeadRot, int steps) {
        m_5616_(yHeadRot);
    }

    /** pushEntities: no physics, so nobody is pushed. */
    protected void m_6138_() {
    }

    /** tick: advances the swing, hurt and death counters; no movement. */
    @Override
    public void m_8119_() {
        super.m_8119_();
        f_20884_ = f_20883_;
        f_20886_ = f_20885_;
        f_20920_ = f_20921_;
        if (f_20911_ && ++f_20913_ >= SWING_DURATION) {
            f_20911_ = false;
            f_20913_ = 0;
        }
        f_20921_ = f_20911_ ? (float) f_20913_ / SWING_DURATION : 0.0F;
        if (f_20916_ > 0) f_20916_--;
        if (m_21224_()) f_20919_++;
    }
}
