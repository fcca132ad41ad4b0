package net.minecraft.world.entity;

/** Stand-in for Minecraft's Pose: the body poses, in the game's order (recordings store the ordinal). */
public enum Pose {
    STANDING, FALL_FLYING, SLEEPING, SWIMMING, SPIN_ATTACK, CROUCHING, LONG_JUMPING, DYING, CROAKING,
    USING_TONGUE, SITTING, ROARING, SNIFFING, EMERGING, DIGGING
}
