package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

/**
 * Stand-in for Minecraft's Inventory: 36 main slots (0-8 the hotbar), 4 armor slots (36-39, feet
 * to head) and the offhand slot (40), with the selected hotbar slot.
 */
public class Inventory {
    private static final int HOTBAR_SIZE = 9;

    /** items, armor, offhand */
    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(36, ItemStack.f_41583_);
    public final NonNullList<ItemStack> f_35975_ = NonNullList.m_122780_(4, ItemStack.f_41583_);
    public final NonNullList<ItemStack> f_35976_ = NonNullList.m_122780_(1, ItemStack.f_41583_);
    /** selected hotbar slot */
    public int f_35977_;
    public Inventory(Player player) {
    }

    /** getSelectionSize: the hotbar size. */
    public static int m_36059_() {
        return HOTBAR_SIZE;
    }

    /** getSelected: the stack in the selected hotbar slot. */
    public ItemStack m_36056_() {
        return f_35977_ >= 0 && f_35977_ < HOTBAR_SIZE ? f_35974_.get(f_35977_) : ItemStack.f_41583_;
    }

    public ItemStack m_8020_(int slot) {
        NonNullList<ItemStack> part = compartment(slot);
        return part == null ? ItemStack.f_41583_ : part.get(indexIn(slot));
    }

    public void m_6836_(int slot, ItemStack stack) {
        NonNullList<ItemStack> part = compartment(slot);
        if (part != null) part.set(indexIn(slot), stack);
    }

    private NonNullList<ItemStack> compartment(int slot) {
        if (slot < 0) return null;
        if (slot < 36) return f_35974_;
        if (slot < 40) return f_35975_;
        return slot == 40 ? f_35976_ : null;
    }

    private static int indexIn(int slot) {
        return slot < 36 ? slot : slot < 40 ? slot - 36 : 0;
    }
}
