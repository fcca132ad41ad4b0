package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

/** Stand-in for Minecraft's ClientboundHorseScreenOpenPacket: only what the mod calls. */
public record ClientboundHorseScreenOpenPacket(int containerId, int size,
        int entityId) implements Packet<ClientGamePacketListener> {
    public ClientboundHorseScreenOpenPacket(FriendlyByteBuf buf) {
        this(buf.readUnsignedByte(), buf.m_130242_(), buf.readInt());
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.writeByte(containerId);
        buf.m_130130_(size);
        buf.writeInt(entityId);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleHorseScreenOpen(this);
    }
}
