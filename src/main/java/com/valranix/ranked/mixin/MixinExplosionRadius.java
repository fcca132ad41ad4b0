/*
 * Mixin accessor that lets other code read an Explosion's private radius by casting the explosion
 * to this interface.
 */
package com.valranix.ranked.mixin;

import net.minecraft.world.level.Explosion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes an explosion's radius. */
@Mixin(Explosion.class)
public interface MixinExplosionRadius {

	@Accessor("radius")
	float lwranked$getRadius();
}
