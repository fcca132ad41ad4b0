/*
 * Replays recorded clientbound play packets into a real ClientPacketListener with no network
 * behind it. open() builds a Connection on a Netty EmbeddedChannel set to the PLAY protocol and
 * attaches a listener created with placeholder server data. apply() decodes each payload by packet
 * id, drops packets tied to the recorded player and, during fast-forward, pure effects, rewrites
 * login and respawn packets to spectator mode and then dispatches the result to the listener. Ids
 * of dropped packet types are remembered per instance so later payloads with those ids skip
 * decoding. drainOutbound() discards whatever the listener writes back, and close() releases the
 * channel.
 */
package com.valranix.ranked.replay.packet;

import com.mojang.logging.LogUtils;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.Connection;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.network.protocol.game.ClientboundBlockChangedAckPacket;
import net.minecraft.network.protocol.game.ClientboundBlockDestructionPacket;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundHorseScreenOpenPacket;
import net.minecraft.network.protocol.game.ClientboundLevelEventPacket;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.network.protocol.game.ClientboundOpenBookPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerCombatKillPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;
import net.minecraft.network.protocol.game.ClientboundSetCameraPacket;
import net.minecraft.network.protocol.game.ClientboundSoundEntityPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.world.level.GameType;

import org.slf4j.Logger;

final class ReplayConnection {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Size of both id caches; ids outside 0 to 255 are still decoded and handled but never cached.
     */
    private static final int PACKET_ID_TABLE = 256;

    private final Connection connection;
    private final EmbeddedChannel channel;
    private final ClientPacketListener listener;

    /**
     * Filled lazily: an id is marked the first time a packet of a camera type decodes with it,
     * after which payloads with that id are dropped before decoding.
     */
    private final boolean[] cameraIds = new boolean[PACKET_ID_TABLE];
    /**
     * Marked the same way for sensory types, but only consulted when fastForward is true, so
     * normal playback still decodes and plays them.
     */
    private final boolean[] sensoryIds = new boolean[PACKET_ID_TABLE];
    /**
     * Counts decode and handling errors for the life of the instance.
     */
    private int failures = 0;

    private ReplayConnection(Connection connection, EmbeddedChannel channel,
                             ClientPacketListener listener) {
        this.connection = connection;
        this.channel = channel;
        this.listener = listener;
    }

    /**
     * The listener takes the connection in its constructor, so it can only be passed to m_129505_
     * afterwards.
     */
    static ReplayConnection open(Minecraft mc) {
        Connection connection = new Connection(PacketFlow.CLIENTBOUND);
        EmbeddedChannel channel = new EmbeddedChannel(new ChannelHandler[]{connection});
        connection.m_129498_(ConnectionProtocol.PLAY);

        ServerData serverData = new ServerData("LWRanked Replay", "replay", false);
        ClientPacketListener listener = new ClientPacketListener(
                mc, null, connection, serverData,
                mc.m_91094_().m_92548_(),
                mc.m_261007_().m_285995_(false, null, null));
        connection.m_129505_(listener);
        return new ReplayConnection(connection, channel, listener);
    }

    /**
     * Returns true only when the packet was decoded and handled without throwing; every filtered,
     * null or failed packet returns false.
     */
    boolean apply(int packetId, byte[] payload, boolean fastForward) {
        boolean known = packetId >= 0 && packetId < PACKET_ID_TABLE;
        // Example: the first sound packet with id N is decoded and sets sensoryIds[N]; a later
        // fast-forward call with id N returns here without touching the payload.
        if (known && (cameraIds[packetId] || (fastForward && sensoryIds[packetId]))) return false;

        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(payload));
        Packet<?> packet;
        try {
            packet = ConnectionProtocol.PLAY.m_178321_(PacketFlow.CLIENTBOUND, packetId, buf);
        } catch (Exception e) {
            note("decodage", packetId, e);
            return false;
        } finally {
            // The wrapped buffer is released in finally, whether decoding succeeds or throws.
            buf.release();
        }
        // A null decode result is dropped without being counted as a failure.
        if (packet == null) return false;

        if (isCameraByType(packet)) {
            if (known) cameraIds[packetId] = true;
            return false;
        }
        // Not cached by id, because the test depends on the packet's m_132178_() value rather than
        // its type, so other packets of the same type still go through.
        if (isGameModeChange(packet)) return false;
        if (isSensory(packet)) {
            if (known) sensoryIds[packetId] = true;
            if (fastForward) return false;
        }

        // Only login and respawn packets are replaced; every other packet is handled as decoded.
        Packet<?> effective = rewrite(packet);
        try {
            handle(effective, this.listener);
            return true;
        } catch (Throwable t) {
            note("traitement", packetId, t);
            return false;
        }
    }

    // Le type d'ecouteur du paquet est generique : le cast permet de le traiter avec l'ecouteur client.
    @SuppressWarnings("unchecked")
    private static void handle(Packet<?> packet, ClientGamePacketListener listener) {
        ((Packet<ClientGamePacketListener>) packet).m_5797_(listener);
    }

    // Force le mode spectateur dans les paquets de connexion et de reapparition.
    private static Packet<?> rewrite(Packet<?> packet) {
        if (packet instanceof ClientboundLoginPacket login) {
            // Every field is copied unchanged except the two game-type arguments, which both
            // become SPECTATOR.
            return new ClientboundLoginPacket(
                    login.f_132360_(), login.f_132362_(), GameType.SPECTATOR, GameType.SPECTATOR,
                    login.f_132365_(), login.f_132366_(), login.f_132367_(), login.f_132368_(),
                    login.f_132361_(), login.f_132369_(), login.f_132370_(), login.f_195761_(),
                    login.f_132371_(), login.f_132372_(), login.f_132373_(),
                    login.f_132374_(), login.f_238174_(), login.f_286971_());
        }
        if (packet instanceof ClientboundRespawnPacket respawn) {
            // Besides the two SPECTATOR game types, the byte argument is fixed to 3 instead of
            // copied from the recorded packet.
            return new ClientboundRespawnPacket(
                    respawn.m_237794_(), respawn.m_132955_(), respawn.m_132956_(), GameType.SPECTATOR,
                    GameType.SPECTATOR, respawn.m_132959_(), respawn.m_132960_(), (byte) 3,
                    respawn.m_237785_(), respawn.m_287149_());
        }
        return packet;
    }

    // Paquets propres au joueur enregistre (position, capacites, camera, ecrans) : jamais rejoues.
    private static boolean isCameraByType(Packet<?> packet) {
        if (packet instanceof ClientboundPlayerPositionPacket) return true;
        if (packet instanceof ClientboundPlayerAbilitiesPacket) return true;
        if (packet instanceof ClientboundSetCameraPacket) return true;
        if (packet instanceof ClientboundPlayerCombatKillPacket) return true;
        if (packet instanceof ClientboundBlockChangedAckPacket) return true;
        if (packet instanceof ClientboundOpenScreenPacket) return true;
        if (packet instanceof ClientboundOpenBookPacket) return true;
        if (packet instanceof ClientboundHorseScreenOpenPacket) return true;
        return false;
    }

    private static boolean isGameModeChange(Packet<?> packet) {
        return packet instanceof ClientboundGameEventPacket gameEvent
                && gameEvent.m_132178_() == ClientboundGameEventPacket.f_132156_;
    }

    /**
     * Visual and sound effects, skipped only during fast-forward.
     */
    private static boolean isSensory(Packet<?> packet) {
        if (packet instanceof ClientboundLevelParticlesPacket) return true;
        if (packet instanceof ClientboundSoundPacket) return true;
        if (packet instanceof ClientboundSoundEntityPacket) return true;
        if (packet instanceof ClientboundLevelEventPacket) return true;
        if (packet instanceof ClientboundAnimatePacket) return true;
        if (packet instanceof ClientboundBlockDestructionPacket) return true;
        return false;
    }

    /**
     * Messages the listener writes to the embedded channel pile up in its outbound queue; this
     * clears them, and any error is only logged at debug level.
     */
    void drainOutbound() {
        try {
            channel.outboundMessages().clear();
        } catch (Exception e) {
            LOGGER.debug("Vidage du canal de replay : {}", e.getMessage());
        }
    }

    /**
     * finishAndReleaseAll() closes the embedded channel and releases messages still queued; errors
     * are logged at debug level, not thrown.
     */
    void close() {
        try {
            channel.finishAndReleaseAll();
        } catch (Exception e) {
            LOGGER.debug("Fermeture du canal de replay : {}", e.getMessage());
        }
    }

    ClientPacketListener listener() {
        return this.listener;
    }

    @Nullable
    Connection connection() {
        return this.connection;
    }

    int failureCount() {
        return this.failures;
    }

    private void note(String stage, int packetId, Throwable t) {
        // Every failure is counted, but only the first ten are logged: the eleventh raises
        // failureCount() to 11 with no log line.
        failures++;
        if (failures <= 10) {
            LOGGER.warn("Paquet de replay {} ignore ({}) : {}", packetId, stage, t.toString());
        }
    }

}
