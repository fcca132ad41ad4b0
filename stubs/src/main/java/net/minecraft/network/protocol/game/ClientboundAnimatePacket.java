package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

/** Stand-in for Minecraft's ClientboundAnimatePacket: only what the mod calls. */
public record ClientboundAnimatePacket(int id, int action) implements Packet<ClientGamePacketListener> {
    public ClientboundAnimatePacket(FriendlyByteBuf buf) {
        this(buf.m_130242_(), buf.readUnsignedByte());
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.m_130130_(id);
        buf.writeByte(action);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleAnimate(this);
    }
}
