package net.minecraft.world.entity.boss.enderdragon;

import javax.annotation.Nullable;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's EnderDragon: the End boss, a mob with 200 health. */
public class EnderDragon extends Mob {
    public EnderDragon(EntityType<? extends EnderDragon> type, @Nullable Level level) {
        super(type, level);
    }

    @Override
    public float m_21233_() {
        return 200.0F;
    }
}
