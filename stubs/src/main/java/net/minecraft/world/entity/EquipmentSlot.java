package net.minecraft.world.entity;

/** Stand-in for Minecraft's EquipmentSlot: hands, then armor from feet to head. */
public enum EquipmentSlot {
    MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD
}
