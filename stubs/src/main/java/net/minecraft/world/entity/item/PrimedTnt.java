package net.minecraft.world.entity.item;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's PrimedTnt: lit TNT with a fuse in ticks. */
public class PrimedTnt extends Entity {
    private int fuse = 80;

    public PrimedTnt(EntityType<? extends PrimedTnt> type, @Nullable Level level) {
        super(type, level);
    }

    public void m_32085_(int fuse) {
        this.fuse = fuse;
    }

    /** tick: the fuse burns down (there is no explosion here). */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (fuse > 0) fuse--;
    }
}
