package net.minecraft.world.entity.item;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's FallingBlockEntity: a falling block. */
public class FallingBlockEntity extends Entity {
    private boolean dropDisabled;

    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, @Nullable Level level) {
        super(type, level);
    }

    /** disableDrop: the block leaves no item when it breaks. */
    public void m_272001_() {
        dropDisabled = true;
    }
}
