package net.minecraft.client.server;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;
import io.netty.channel.embedded.EmbeddedChannel;
import java.util.Optional;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.WorldData;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.common.MinecraftForge;
import org.slf4j.Logger;

/** Stand-in for Minecraft's IntegratedServer: the single-player world's server, ticked by the client, also standing in for the host's connection (its packets reach the host's client through the client's Connection). */
public class IntegratedServer extends MinecraftServer {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Minecraft minecraft;
    private final GameProfile host;
    private int publishedPort = -1;
    private EmbeddedChannel hostChannel;
    private int previousSimulationDistance;

    private IntegratedServer(Minecraft minecraft, LevelStorageSource.LevelStorageAccess storage, WorldData data) {
        super(storage, data);
        this.minecraft = minecraft;
        this.host = minecraft.m_91094_().m_92548_();
    }

    /**
     * Start the server of a world and join it: the client holds the server and its levels load; the
     * host's ServerPlayer (where it was when it last left, else at spawn in the world's game type),
     * then the log-in packet to the host's client, whose listener builds the client level and
     * LocalPlayer and posts LoggingIn; the screen is closed.
     */
    public static IntegratedServer startAndJoin(Minecraft minecraft, LevelStorageSource.LevelStorageAccess storage,
                                                WorldData data) {
        IntegratedServer server = new IntegratedServer(minecraft, storage, data);
        minecraft.setSingleplayerServer(server);
        server.loadLevels();
        JsonObject saved = data.player();
        ServerLevel level = server.m_129783_();
        GameType mode = data.gameType();
        double x = 0.5, y = 64.0, z = 0.5;
        float yRot = 0.0F, xRot = 0.0F;
        if (saved != null) {
            ServerLevel savedLevel = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,
                new ResourceLocation(saved.get("dimension").getAsString())));
            if (savedLevel != null) level = savedLevel;
            mode = GameType.valueOf(saved.get("gameType").getAsString());
            x = saved.get("x").getAsDouble();
            y = saved.get("y").getAsDouble();
            z = saved.get("z").getAsDouble();
            yRot = saved.get("yRot").getAsFloat();
            xRot = saved.get("xRot").getAsFloat();
        }
        ServerPlayer player = new ServerPlayer(server, level, server.host);
        player.m_143403_(mode);
        player.m_7678_(x, y, z, yRot, xRot);
        server.m_6846_().placeNewPlayer(player);

        // The host's client gets the log-in packet through its connection; its listener joins.
        Connection connection = new Connection(PacketFlow.CLIENTBOUND);
        server.hostChannel = new EmbeddedChannel(connection);
        connection.m_129505_(new ClientPacketListener(minecraft, null, connection, null, server.host, null));
        server.sendToHost(new ClientboundLoginPacket(player.m_19879_(), data.m_5466_(), mode, null, server.m_129784_(),
                server.m_206579_(), level.m_220362_(), level.m_46472_(), BiomeManager.m_47877_(level.m_7328_()),
                server.m_7418_(), server.m_6846_().m_11312_(), server.m_6846_().m_184213_(), false, true, false, false,
                Optional.empty(), 0));
        minecraft.f_91074_.m_7678_(x, y, z, yRot, xRot);
        minecraft.m_91152_(null);
        LOGGER.info("Joined world {} ({})", data.m_5462_(), storage.getLevelPath(
            net.minecraft.world.level.storage.LevelResource.f_78182_));
        return server;
    }

    /** The client level showing this server's level of the dimension. */
    public ClientLevel clientLevel(ResourceKey<Level> dimension) {
        return new ClientLevel(dimension, worldData, m_129896_(), m_129880_(dimension));
    }

    /** A packet from this server to the host's client, received by the client's connection. */
    private void sendToHost(Packet<?> packet) {
        if (hostChannel != null && hostChannel.isOpen()) hostChannel.writeInbound(packet);
    }

    /** The packet that moves the host's client to the player's level (dimension change or respawn). */
    private void sendRespawn(ServerPlayer player, byte dataToKeep) {
        ServerLevel level = player.m_284548_();
        sendToHost(new ClientboundRespawnPacket(level.m_220362_(), level.m_46472_(), BiomeManager.m_47877_(level.m_7328_()),
                player.f_8941_.m_9290_(), player.f_8941_.m_9293_(), false, false, dataToKeep, player.m_219759_(), 0));
    }

    private boolean isHost(ServerPlayer player) {
        return player.m_20148_().equals(host.getId());
    }

    @Override
    public void tickServer(boolean paused) {
        LocalPlayer local = minecraft.f_91074_;
        ServerPlayer player = m_6846_().m_11259_(host.getId());
        if (local != null && player != null && !player.m_21224_()
                && local.m_9236_().m_46472_() == player.m_9236_().m_46472_()) {
            player.m_7678_(local.m_20185_(), local.m_20186_(), local.m_20189_(), local.m_146908_(), local.m_146909_());
        }
        // The simulation distance follows the host's option whenever the option changes.
        int simulation = Math.max(2, minecraft.f_91066_.m_232001_().m_231551_());
        if (simulation != previousSimulationDistance) {
            m_6846_().m_184211_(simulation);
            previousSimulationDistance = simulation;
        }
        super.tickServer(paused);
    }

    /** Open the world to LAN on this port (recorded; the game mode and cheats are the ones given). */
    public boolean m_7386_(GameType mode, boolean cheats, int port) {
        if (publishedPort > 0) return false;
        publishedPort = port;
        LOGGER.info("[lan] {} opened on port {} (game mode {}, cheats {})", worldData.m_5462_(), port, mode, cheats);
        return true;
    }

    /** The LAN port, or -1 while the world is not open to LAN. */
    public int m_7010_() { return publishedPort; }

    @Override
    public int m_7418_() { return 8; }

    @Override
    protected void savePlayer(ServerPlayer player) {
        if (!isHost(player)) return;
        JsonObject saved = new JsonObject();
        saved.addProperty("dimension", player.m_9236_().m_46472_().m_135782_().toString());
        saved.addProperty("gameType", player.f_8941_.m_9290_().name());
        saved.addProperty("x", player.m_20185_());
        saved.addProperty("y", player.m_20186_());
        saved.addProperty("z", player.m_20189_());
        saved.addProperty("yRot", player.m_146908_());
        saved.addProperty("xRot", player.m_146909_());
        worldData.setPlayer(saved);
    }

    @Override
    public void onGameModeChanged(ServerPlayer player) {
        if (isHost(player) && minecraft.f_91072_ != null) minecraft.f_91072_.m_105279_(player.f_8941_.m_9290_());
    }

    @Override
    public void onPlayerMoved(ServerPlayer player, boolean changedLevel) {
        LocalPlayer local = minecraft.f_91074_;
        if (!isHost(player) || local == null) return;
        if (changedLevel) sendRespawn(player, (byte) 3);
        local.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), player.m_146909_());
    }

    /** A system message reaches the host's chat unless a ClientChatReceivedEvent listener cancels it. */
    @Override
    public void onSystemMessage(ServerPlayer player, Component message) {
        if (isHost(player) && !MinecraftForge.EVENT_BUS.post(new ClientChatReceivedEvent(message))) {
            minecraft.f_91065_.m_93076_().m_93785_(message);
        }
    }

    /** The host died: its client player dies too and the death screen opens. */
    @Override
    public void onPlayerDied(ServerPlayer player, DamageSource source) {
        LocalPlayer local = minecraft.f_91074_;
        if (!isHost(player) || local == null) return;
        local.m_21153_(0.0F);
        minecraft.m_91152_(new DeathScreen(source.m_6157_(player), worldData.m_5466_()));
    }

    /** The host respawns: a new player at the overworld spawn, on the server and on the client. */
    @Override
    public void respawn(ServerPlayer old) {
        ServerPlayer player = new ServerPlayer(this, m_129783_(), host);
        player.m_143403_(worldData.m_5466_() ? GameType.SPECTATOR : old.f_8941_.m_9290_());
        player.m_7678_(0.5, 64.0, 0.5, 0.0F, 0.0F);
        m_6846_().replace(old, player);
        if (!isHost(player) || minecraft.f_91074_ == null) return;
        sendRespawn(player, (byte) 0);
        LocalPlayer local = new LocalPlayer(minecraft, minecraft.f_91073_, host);
        local.m_20234_(player.m_19879_());
        local.m_7678_(0.5, 64.0, 0.5, 0.0F, 0.0F);
        minecraft.respawnPlayer(local);
    }
}
