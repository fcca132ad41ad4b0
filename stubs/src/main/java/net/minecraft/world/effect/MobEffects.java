/*
 * Registers only ten effects, each a bare MobEffect with no category or colour, unlike Minecraft's
 * full list.
 */
package net.minecraft.world.effect;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** Stand-in for Minecraft's MobEffects: a few common effects, registered by id. */
public final class MobEffects {
    public static final MobEffect MOVEMENT_SPEED = register("speed");
    public static final MobEffect MOVEMENT_SLOWDOWN = register("slowness");
    public static final MobEffect DIG_SPEED = register("haste");
    public static final MobEffect DAMAGE_BOOST = register("strength");
    public static final MobEffect REGENERATION = register("regeneration");
    public static final MobEffect DAMAGE_RESISTANCE = register("resistance");
    public static final MobEffect FIRE_RESISTANCE = register("fire_resistance");
    public static final MobEffect NIGHT_VISION = register("night_vision");
    public static final MobEffect INVISIBILITY = register("invisibility");
    public static final MobEffect POISON = register("poison");

    private MobEffects() {
    }

    private static MobEffect register(String id) {
        return Registry.register(BuiltInRegistries.f_256974_, new ResourceLocation("minecraft", id), new MobEffect());
    }
}
