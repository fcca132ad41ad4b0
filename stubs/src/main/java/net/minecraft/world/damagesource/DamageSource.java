package net.minecraft.world.damagesource;

import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Stand-in for Minecraft's DamageSource: a damage type (with its key) and the entity that caused it. */
public class DamageSource {
    private final Holder<DamageType> type;
    @Nullable
    private final Entity attacker;

    public DamageSource(Holder<DamageType> type, @Nullable Entity attacker) {
        this.type = type;
        this.attacker = attacker;
    }

    /** A source of the keyed type, whose message id is the key's path (e.g. "fall"). */
    public DamageSource(ResourceKey<DamageType> key, @Nullable Entity attacker) {
        this(new Holder.Reference<>(key, new DamageType(key.m_135782_().m_135815_())), attacker);
    }

    /** typeHolder */
    public Holder<DamageType> m_269150_() {
        return type;
    }

    /** getMsgId */
    public String m_19385_() {
        return type.m_203334_().msgId();
    }

    /** getLocalizedDeathMessage: "death.attack.<id>" with the victim (and the attacker, if any). */
    public Component m_6157_(LivingEntity victim) {
        String key = "death.attack." + m_19385_();
        return attacker == null ? Component.m_237110_(key, victim.m_5446_())
                : Component.m_237110_(key + ".player", victim.m_5446_(), attacker.m_5446_());
    }

    @Override
    public String toString() {
        return "DamageSource (" + m_19385_() + ")";
    }
}
