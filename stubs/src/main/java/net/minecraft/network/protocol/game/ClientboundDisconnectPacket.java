package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/** Stand-in for Minecraft's ClientboundDisconnectPacket: only what the mod calls. */
public record ClientboundDisconnectPacket(Component reason) implements Packet<ClientGamePacketListener> {
    public ClientboundDisconnectPacket(FriendlyByteBuf buf) {
        this(buf.readComponent());
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.writeComponent(reason);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleDisconnect(this);
    }
}
