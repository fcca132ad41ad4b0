package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

/** Stand-in for Minecraft's ClientboundBlockChangedAckPacket: only what the mod calls. */
public record ClientboundBlockChangedAckPacket(int sequence) implements Packet<ClientGamePacketListener> {
    public ClientboundBlockChangedAckPacket(FriendlyByteBuf buf) {
        this(buf.m_130242_());
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.m_130130_(sequence);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleBlockChangedAck(this);
    }
}
