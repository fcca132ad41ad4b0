package net.minecraft.world.level;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;

/** Stand-in for Minecraft's Explosion: only its radius is kept (no blast is simulated). */
public class Explosion {
    /** The radius. */
    private final float f_46017_;

    public Explosion(Level level, @Nullable Entity source, double x, double y, double z, float radius) {
        this.f_46017_ = radius;
    }
}
