package net.minecraft.world.item;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.item.enchantment.Enchantment;

/** Stand-in for Minecraft's ItemStack: an item, a count and enchantment levels. */
public final class ItemStack {
    /** EMPTY */
    public static final ItemStack f_41583_ = new ItemStack(Items.f_41852_, 0);

    private final Item item;
    private final int count;
    private final Map<Enchantment, Integer> enchantments = new LinkedHashMap<>();

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item == null ? Items.f_41852_ : item;
        this.count = count;
    }

    /** isEmpty: the empty stack, air, or a count below one. */
    public boolean m_41619_() {
        return this == f_41583_ || item == Items.f_41852_ || count <= 0;
    }

    /** getItem: air for an empty stack. */
    public Item m_41720_() {
        return m_41619_() ? Items.f_41852_ : item;
    }

    /** getCount: 0 for an empty stack. */
    public int m_41613_() {
        return m_41619_() ? 0 : count;
    }

    /** copy: an independent stack with the same item, count and enchantments. */
    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack copy = new ItemStack(item, count);
        copy.enchantments.putAll(enchantments);
        return copy;
    }

    /** matches: both empty, or the same item, count and enchantments. */
    public static boolean m_41728_(ItemStack a, ItemStack b) {
        if (a.m_41619_() || b.m_41619_()) return a.m_41619_() && b.m_41619_();
        return a.item == b.item && a.count == b.count && a.enchantments.equals(b.enchantments);
    }

    /** enchant: sets the enchantment's level on this stack. */
    public void m_41663_(Enchantment enchantment, int level) {
        if (!m_41619_()) enchantments.put(enchantment, level);
    }

    /** Forge's getEnchantmentLevel: 0 when the stack lacks it. */
    public int getEnchantmentLevel(Enchantment enchantment) {
        return enchantments.getOrDefault(enchantment, 0);
    }

    /** Forge's getAllEnchantments. */
    public Map<Enchantment, Integer> getAllEnchantments() {
        return Collections.unmodifiableMap(enchantments);
    }

    @Override
    public String toString() {
        return m_41613_() + " " + m_41720_();
    }
}
