/*
 * Both flags go unread; Minecraft's setters change despawn age and pickup delay.
 */
package net.minecraft.world.entity.item;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's ItemEntity: a dropped stack. */
public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.f_41583_;
    private boolean unlimitedLifetime;
    private boolean neverPickUp;

    public ItemEntity(EntityType<? extends ItemEntity> type, @Nullable Level level) {
        super(type, level);
    }

    public void m_32045_(ItemStack item) {
        this.item = item;
    }

    /** setUnlimitedLifetime */
    public void m_149678_() {
        unlimitedLifetime = true;
    }

    /** setNeverPickUp */
    public void m_32062_() {
        neverPickUp = true;
    }
}
