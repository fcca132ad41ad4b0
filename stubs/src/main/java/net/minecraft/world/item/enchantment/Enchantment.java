package net.minecraft.world.item.enchantment;

import net.minecraft.core.registries.BuiltInRegistries;

/** Stand-in for Minecraft's Enchantment: an enchantment kind; its id comes from the registry. */
public class Enchantment {
    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ENCHANTMENT.getKey(this));
    }
}
