package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.GameType;

/** Stand-in for Minecraft's RemotePlayer: another player seen by the client. */
public class RemotePlayer extends AbstractClientPlayer {
    private GameType gameMode = GameType.SURVIVAL;

    public RemotePlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** Set the game mode the server reported for this player. */
    public void setGameMode(GameType gameMode) { this.gameMode = gameMode; }

    @Override
    public boolean m_5833_() { return gameMode == GameType.SPECTATOR; }

    @Override
    public boolean m_7500_() { return gameMode == GameType.CREATIVE; }
}
