package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;

/** Stand-in for Minecraft's Recipe: a recipe known by its id (nothing is crafted). */
public interface Recipe<C> {
    ResourceLocation getId();
}
