package net.minecraft.world.entity.player;

/** Stand-in for Minecraft's Abilities: a player's flight/build switches and speeds. */
public class Abilities {
    public boolean invulnerable;
    public boolean flying;
    public boolean mayfly;
    public boolean instabuild;
    public boolean mayBuild = true;
    public float flyingSpeed = 0.05F;
    public float walkingSpeed = 0.1F;
}
