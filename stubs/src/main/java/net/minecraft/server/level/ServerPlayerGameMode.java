package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

/** Stand-in for Minecraft's ServerPlayerGameMode: a server player's game mode and the previous one. */
public class ServerPlayerGameMode {
    private GameType gameMode = GameType.SURVIVAL;
    private GameType previousGameMode;

    /** Game mode. */
    public GameType m_9290_() { return gameMode; }

    /** Previous game mode (null when it never changed). */
    public GameType m_9293_() { return previousGameMode; }

    /** Change the game mode; false when it already was that one. */
    boolean change(GameType mode) {
        if (mode == gameMode) return false;
        previousGameMode = gameMode;
        gameMode = mode;
        return true;
    }
}
