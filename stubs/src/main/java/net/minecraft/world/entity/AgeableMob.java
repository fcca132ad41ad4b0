package net.minecraft.world.entity;

import javax.annotation.Nullable;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's AgeableMob: a mob that can be a baby. */
public class AgeableMob extends Mob {
    private boolean baby;

    public AgeableMob(EntityType<? extends AgeableMob> type, @Nullable Level level) {
        super(type, level);
    }

    public void m_6863_(boolean baby) {
        this.baby = baby;
    }
}
