package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.GameType;

/** Stand-in for Minecraft's MultiPlayerGameMode: the local player's game mode. */
public class MultiPlayerGameMode {
    private GameType mode;

    public MultiPlayerGameMode(Minecraft minecraft, GameType mode) {
        this.mode = mode;
    }

    /** The local player's game mode. */
    public GameType m_105295_() { return mode; }

    /** Set the local game mode. */
    public void m_105279_(GameType mode) { this.mode = mode; }
}
