package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/** Stand-in for Minecraft's ClientboundOpenScreenPacket: only what the mod calls. */
public record ClientboundOpenScreenPacket(int containerId, String type,
        Component title) implements Packet<ClientGamePacketListener> {
    public ClientboundOpenScreenPacket(FriendlyByteBuf buf) {
        this(buf.m_130242_(), buf.m_130277_(), buf.readComponent());
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.m_130130_(containerId);
        // The menu type goes as a string; Minecraft writes its registry id.
        buf.m_130070_(type);
        buf.writeComponent(title);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleOpenScreen(this);
    }
}
