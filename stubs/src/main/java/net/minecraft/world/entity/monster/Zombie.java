package net.minecraft.world.entity.monster;

import javax.annotation.Nullable;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's Zombie: a mob that can be a baby. */
public class Zombie extends Mob {
    private boolean baby;

    public Zombie(EntityType<? extends Zombie> type, @Nullable Level level) {
        super(type, level);
    }

    public void m_6863_(boolean baby) {
        this.baby = baby;
    }
}
