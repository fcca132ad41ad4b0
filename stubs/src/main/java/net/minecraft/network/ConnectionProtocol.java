package net.minecraft.network;

import java.util.List;
import java.util.function.Function;
import javax.annotation.Nullable;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.*;

/** Stand-in for Minecraft's ConnectionProtocol: the play state's clientbound packet id table. */
public enum ConnectionProtocol {
    /**
     * Only the play state exists here, with only some of its clientbound packets. The game also
     * has other states and lists every clientbound play packet, so an id here need not match the
     * game's id for the same packet.
     */
    PLAY(List.of(
            new Entry(ClientboundAddEntityPacket.class, ClientboundAddEntityPacket::new),
            new Entry(ClientboundAddPlayerPacket.class, ClientboundAddPlayerPacket::new),
            new Entry(ClientboundAnimatePacket.class, ClientboundAnimatePacket::new),
            new Entry(ClientboundBlockChangedAckPacket.class, ClientboundBlockChangedAckPacket::new),
            new Entry(ClientboundBlockDestructionPacket.class, ClientboundBlockDestructionPacket::new),
            new Entry(ClientboundChangeDifficultyPacket.class, ClientboundChangeDifficultyPacket::new),
            new Entry(ClientboundCustomPayloadPacket.class, ClientboundCustomPayloadPacket::new),
            new Entry(ClientboundDisconnectPacket.class, ClientboundDisconnectPacket::new),
            new Entry(ClientboundGameEventPacket.class, ClientboundGameEventPacket::new),
            new Entry(ClientboundHorseScreenOpenPacket.class, ClientboundHorseScreenOpenPacket::new),
            new Entry(ClientboundKeepAlivePacket.class, ClientboundKeepAlivePacket::new),
            new Entry(ClientboundLevelChunkWithLightPacket.class, ClientboundLevelChunkWithLightPacket::new),
            new Entry(ClientboundLevelEventPacket.class, ClientboundLevelEventPacket::new),
            new Entry(ClientboundLevelParticlesPacket.class, ClientboundLevelParticlesPacket::new),
            new Entry(ClientboundLoginPacket.class, ClientboundLoginPacket::new),
            new Entry(ClientboundOpenBookPacket.class, ClientboundOpenBookPacket::new),
            new Entry(ClientboundOpenScreenPacket.class, ClientboundOpenScreenPacket::new),
            new Entry(ClientboundPingPacket.class, ClientboundPingPacket::new),
            new Entry(ClientboundPlayerAbilitiesPacket.class, ClientboundPlayerAbilitiesPacket::new),
            new Entry(ClientboundPlayerChatPacket.class, ClientboundPlayerChatPacket::new),
            new Entry(ClientboundPlayerCombatKillPacket.class, ClientboundPlayerCombatKillPacket::new),
            new Entry(ClientboundPlayerInfoUpdatePacket.class, ClientboundPlayerInfoUpdatePacket::new),
            new Entry(ClientboundPlayerPositionPacket.class, ClientboundPlayerPositionPacket::new),
            new Entry(ClientboundResourcePackPacket.class, ClientboundResourcePackPacket::new),
            new Entry(ClientboundRespawnPacket.class, ClientboundRespawnPacket::new),
            new Entry(ClientboundRotateHeadPacket.class, ClientboundRotateHeadPacket::new),
            new Entry(ClientboundSetCameraPacket.class, ClientboundSetCameraPacket::new),
            new Entry(ClientboundSetCarriedItemPacket.class, ClientboundSetCarriedItemPacket::new),
            new Entry(ClientboundSetChunkCacheCenterPacket.class, ClientboundSetChunkCacheCenterPacket::new),
            new Entry(ClientboundSetDefaultSpawnPositionPacket.class, ClientboundSetDefaultSpawnPositionPacket::new),
            new Entry(ClientboundSetEntityDataPacket.class, ClientboundSetEntityDataPacket::new),
            new Entry(ClientboundSetEntityMotionPacket.class, ClientboundSetEntityMotionPacket::new),
            new Entry(ClientboundSetEquipmentPacket.class, ClientboundSetEquipmentPacket::new),
            new Entry(ClientboundSetTimePacket.class, ClientboundSetTimePacket::new),
            new Entry(ClientboundSoundEntityPacket.class, ClientboundSoundEntityPacket::new),
            new Entry(ClientboundSoundPacket.class, ClientboundSoundPacket::new),
            new Entry(ClientboundUpdateAdvancementsPacket.class, ClientboundUpdateAdvancementsPacket::new),
            new Entry(ClientboundUpdateEnabledFeaturesPacket.class, ClientboundUpdateEnabledFeaturesPacket::new),
            new Entry(ClientboundUpdateRecipesPacket.class, ClientboundUpdateRecipesPacket::new),
            new Entry(ClientboundUpdateTagsPacket.class, ClientboundUpdateTagsPacket::new)));

    private record Entry(Class<?> type, Function<FriendlyByteBuf, Packet<?>> reader) {}

    /** Clientbound packets; a packet's id is its index here. */
    private final List<Entry> clientbound;

    ConnectionProtocol(List<Entry> clientbound) {
        this.clientbound = clientbound;
    }

    /** The packet's id in the given direction, or -1 when the direction has no such packet. */
    public int m_264521_(PacketFlow flow, Packet<?> packet) {
        // A serverbound packet always gives -1 in this stub, unlike the game, which keeps a
        // serverbound table as well.
        if (flow != PacketFlow.CLIENTBOUND) return -1;
        for (int id = 0; id < clientbound.size(); id++) {
            if (clientbound.get(id).type() == packet.getClass()) return id;
        }
        return -1;
    }

    /** Reads the packet with the given id from the buffer, or null when the id is unknown. */
    @Nullable
    public Packet<?> m_178321_(PacketFlow flow, int id, FriendlyByteBuf buf) {
        // A serverbound read always gives null here, unlike the game, which reads from its
        // serverbound table.
        if (flow != PacketFlow.CLIENTBOUND || id < 0 || id >= clientbound.size()) return null;
        return clientbound.get(id).reader().apply(buf);
    }
}
