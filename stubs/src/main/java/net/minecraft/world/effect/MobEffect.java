package net.minecraft.world.effect;

import net.minecraft.core.registries.BuiltInRegistries;

/** Stand-in for Minecraft's MobEffect: an effect kind; its id comes from the registry. */
public class MobEffect {
    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.f_256974_.getKey(this));
    }
}
