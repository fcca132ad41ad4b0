package net.minecraft.world.entity;

import javax.annotation.Nullable;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's Mob: a living entity with AI and despawn switches. */
public class Mob extends LivingEntity {
    private boolean noAi;
    private boolean persistenceRequired;

    public Mob(EntityType<? extends Mob> type, @Nullable Level level) {
        super(type, level);
    }

    public void m_21557_(boolean noAi) {
        this.noAi = noAi;
    }

    /** setPersistenceRequired */
    public void m_21530_() {
        this.persistenceRequired = true;
    }
}
