package net.minecraft;

/** Stand-in for Minecraft's ChatFormatting: only what the mod calls. */
public enum ChatFormatting {
    AQUA, BOLD, GOLD, GREEN, RED, WHITE, YELLOW
}
