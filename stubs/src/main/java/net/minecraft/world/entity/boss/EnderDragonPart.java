package net.minecraft.world.entity.boss;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

/** Stand-in for Minecraft's EnderDragonPart: one named body part of a dragon. */
public class EnderDragonPart extends Entity {
    public final EnderDragon parentMob;
    public final String name;

    public EnderDragonPart(EnderDragon parentMob, String name) {
        super(parentMob.m_6095_(), parentMob.m_9236_());
        this.parentMob = parentMob;
        this.name = name;
    }
}
