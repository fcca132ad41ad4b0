package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

/** Stand-in for Minecraft's ClientboundPingPacket: only what the mod calls. */
public record ClientboundPingPacket(int id) implements Packet<ClientGamePacketListener> {
    public ClientboundPingPacket(FriendlyByteBuf buf) {
        this(buf.readInt());
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.writeInt(id);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handlePing(this);
    }
}
