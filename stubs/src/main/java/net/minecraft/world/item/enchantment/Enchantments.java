/*
 * Plain Enchantment objects with no rarity or category, unlike Minecraft's subclasses.
 */
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** Stand-in for Minecraft's Enchantments: only the ones used. */
public final class Enchantments {
    /** SILK_TOUCH */
    public static final Enchantment f_44985_ = register("silk_touch");
    public static final Enchantment BLOCK_EFFICIENCY = register("efficiency");
    public static final Enchantment BLOCK_FORTUNE = register("fortune");

    private Enchantments() {
    }

    private static Enchantment register(String id) {
        return Registry.register(BuiltInRegistries.ENCHANTMENT, new ResourceLocation("minecraft", id), new Enchantment());
    }
}
