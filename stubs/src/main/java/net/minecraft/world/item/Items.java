/*
 * Only a few vanilla items are registered here, and tools and weapons such as the sword, pickaxe,
 * bow and shield are plain Item objects with no properties, whereas Minecraft registers hundreds,
 * using SwordItem, PickaxeItem, BowItem and ShieldItem.
 */
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;

/** Stand-in for Minecraft's Items: the items the stand-in knows, registered by id. */
public final class Items {
    /** AIR: the item of the empty stack. */
    public static final Item f_41852_ = register("air", new Item());
    /** GOLD_INGOT */
    public static final Item f_42417_ = register("gold_ingot", new Item());
    public static final Item GOLD_INGOT = f_42417_;
    public static final Item IRON_INGOT = register("iron_ingot", new Item());
    public static final Item DIAMOND = register("diamond", new Item());
    public static final Item STICK = register("stick", new Item());
    public static final Item COBBLESTONE = register("cobblestone", new Item());
    public static final Item TNT = register("tnt", new Item());
    public static final Item BREAD = register("bread", new Item());
    public static final Item DIAMOND_SWORD = register("diamond_sword", new Item());
    public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe", new Item());
    public static final Item SHIELD = register("shield", new Item());
    public static final Item BOW = register("bow", new Item());
    public static final Item ENDER_PEARL = register("ender_pearl", new Item());
    public static final Item IRON_HELMET = armor("iron_helmet", ArmorMaterials.IRON, EquipmentSlot.HEAD);
    public static final Item IRON_CHESTPLATE = armor("iron_chestplate", ArmorMaterials.IRON, EquipmentSlot.CHEST);
    public static final Item IRON_LEGGINGS = armor("iron_leggings", ArmorMaterials.IRON, EquipmentSlot.LEGS);
    public static final Item IRON_BOOTS = armor("iron_boots", ArmorMaterials.IRON, EquipmentSlot.FEET);
    public static final Item DIAMOND_HELMET = armor("diamond_helmet", ArmorMaterials.DIAMOND, EquipmentSlot.HEAD);
    public static final Item DIAMOND_CHESTPLATE = armor("diamond_chestplate", ArmorMaterials.DIAMOND, EquipmentSlot.CHEST);
    public static final Item DIAMOND_LEGGINGS = armor("diamond_leggings", ArmorMaterials.DIAMOND, EquipmentSlot.LEGS);
    public static final Item DIAMOND_BOOTS = armor("diamond_boots", ArmorMaterials.DIAMOND, EquipmentSlot.FEET);

    private Items() {
    }

    private static Item armor(String id, ArmorMaterial material, EquipmentSlot slot) {
        return register(id, new ArmorItem(material, slot));
    }

    private static Item register(String id, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, new ResourceLocation("minecraft", id), item);
    }
}
