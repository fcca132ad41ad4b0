/*
 * Applies clientbound play packets right on the calling thread, without Minecraft's first hand-off
 * to the client thread; the parent screen, server data and telemetry arguments are dropped.
 */
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.telemetry.WorldSessionTelemetryManager;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundAddPlayerPacket;
import net.minecraft.network.protocol.game.ClientboundChangeDifficultyPacket;
import net.minecraft.network.protocol.game.ClientboundDisconnectPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Scoreboard;
import org.slf4j.Logger;

/** Stand-in for Minecraft's ClientPacketListener: applies clientbound play packets (login/respawn build the client level and player; entities, players, time, difficulty, chunk blocks). */
public class ClientPacketListener implements ClientGamePacketListener {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Minecraft minecraft;
    private final Connection connection;
    private final GameProfile localProfile;
    private final Map<UUID, ClientboundPlayerInfoUpdatePacket.Entry> playerInfo = new HashMap<>();
    private final Scoreboard scoreboard = new Scoreboard();
    private ClientLevel level;

    public ClientPacketListener(Minecraft minecraft, Screen parent, Connection connection, ServerData serverData,
                                GameProfile localProfile, WorldSessionTelemetryManager telemetry) {
        this.minecraft = minecraft;
        this.connection = connection;
        this.localProfile = localProfile;
    }

    /** A new client level; in a single-player world it shows the integrated server's level. */
    private ClientLevel newLevel(ResourceKey<Level> dimension, boolean hardcore) {
        // In single-player this reuses a view of the integrated server's level, unlike Minecraft,
        // which always builds a separate client level.
        if (minecraft.m_91092_() != null) return minecraft.m_91092_().clientLevel(dimension);
        return new ClientLevel(dimension, new ClientLevel.ClientLevelData(hardcore), scoreboard, null);
    }

    @Override
    public void handleLogin(ClientboundLoginPacket packet) {
        level = newLevel(packet.f_132368_(), packet.f_132362_());
        LocalPlayer player = new LocalPlayer(minecraft, level, localProfile);
        player.m_20234_(packet.f_132360_());
        minecraft.joinLevel(level, player, new MultiPlayerGameMode(minecraft, packet.gameType()), this);
    }

    @Override
    public void handleRespawn(ClientboundRespawnPacket packet) {
        if (level == null) return;
        if (level.m_46472_() != packet.m_132955_()) {
            level = newLevel(packet.m_132955_(), level.m_6106_().m_5466_());
            minecraft.switchLevel(level);
        }
        // The existing local player is kept, whereas Minecraft makes a new one on every respawn.
        if (minecraft.f_91072_ != null) minecraft.f_91072_.m_105279_(packet.gameType());
    }

    @Override
    public void handlePlayerInfoUpdate(ClientboundPlayerInfoUpdatePacket packet) {
        for (ClientboundPlayerInfoUpdatePacket.Entry entry : packet.entries()) playerInfo.put(entry.profileId(), entry);
    }

    @Override
    public void handleAddPlayer(ClientboundAddPlayerPacket packet) {
        if (level == null) return;
        // A player with no earlier info entry is still added, named "?", where Minecraft logs a
        // warning and skips it.
        ClientboundPlayerInfoUpdatePacket.Entry info = playerInfo.get(packet.playerId());
        RemotePlayer player = new RemotePlayer(level, new GameProfile(packet.playerId(), info != null ? info.name() : "?"));
        if (info != null && info.gameMode() != null) player.setGameMode(info.gameMode());
        player.m_7678_(packet.x(), packet.y(), packet.z(), packet.yRot(), packet.xRot());
        level.m_104630_(packet.entityId(), player);
    }

    @Override
    public void handleAddEntity(ClientboundAddEntityPacket packet) {
        if (level == null || packet.type() == null) return;
        Entity entity = packet.type().m_20615_(level);
        if (entity == null) return;
        entity.m_20084_(packet.uuid());
        entity.m_7678_(packet.x(), packet.y(), packet.z(), packet.yRot(), packet.xRot());
        level.m_104630_(packet.id(), entity);
    }

    @Override
    public void handleSetTime(ClientboundSetTimePacket packet) {
        if (level == null) return;
        level.setGameTime(packet.gameTime());
        level.m_8615_(packet.dayTime());
    }

    @Override
    public void handleChangeDifficulty(ClientboundChangeDifficultyPacket packet) {
        if (level != null && level.m_6106_() instanceof ClientLevel.ClientLevelData data) {
            data.setDifficulty(packet.difficulty(), packet.locked());
        }
    }

    @Override
    public void handleLevelChunkWithLight(ClientboundLevelChunkWithLightPacket packet) {
        if (level == null) return;
        level.m_6325_(packet.x(), packet.z());
        packet.blocks().forEach((pos, state) -> level.m_7731_(pos, state, 3));
    }

    @Override
    public void handleDisconnect(ClientboundDisconnectPacket packet) {
        // The packet's reason is ignored here, while Minecraft disconnects the connection with it.
        LOGGER.info("Disconnected by the server");
        if (level != null) level.m_7462_();
    }

    /** Close the connection (the client is leaving the world). */
    public void disconnect() {
        if (connection != null) connection.disconnect(Component.m_237115_("disconnect.quitting"));
    }

    /** The client left the world. */
    public void onDisconnect() {
        level = null;
        playerInfo.clear();
    }
}
