package net.minecraft.world.item;

import net.minecraft.world.entity.EquipmentSlot;

/** Stand-in for Minecraft's ArmorItem: an item worn in one armor slot, made of a material. */
public class ArmorItem extends Item {
    private final ArmorMaterial material;
    private final EquipmentSlot slot;

    public ArmorItem(ArmorMaterial material, EquipmentSlot slot) {
        this.material = material;
        this.slot = slot;
    }

    /** getMaterial */
    public ArmorMaterial m_40401_() {
        return material;
    }

    /** getEquipmentSlot */
    public EquipmentSlot m_40402_() {
        return slot;
    }
}
