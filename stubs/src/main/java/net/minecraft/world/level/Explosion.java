package net.minecraft.world.level;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;

/** Stand-in for Minecraft's Explosion: only its radius is kept (no blast is simulated). */
public class Explosion {
    /** Read by the mod's accessor mixin under this exact name. */
    private final float radius;

    public Explosion(Level level, @Nullable Entity source, double x, double y, double z, float radius) {
        this.radius = radius;
    }
}
