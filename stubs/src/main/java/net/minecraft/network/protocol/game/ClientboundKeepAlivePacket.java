package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

/** Stand-in for Minecraft's ClientboundKeepAlivePacket: only what the mod calls. */
public record ClientboundKeepAlivePacket(long id) implements Packet<ClientGamePacketListener> {
    public ClientboundKeepAlivePacket(FriendlyByteBuf buf) {
        this(buf.readLong());
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.writeLong(id);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleKeepAlive(this);
    }
}
