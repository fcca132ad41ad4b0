package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

/** Stand-in for Minecraft's ClientboundSetCarriedItemPacket: only what the mod calls. */
public record ClientboundSetCarriedItemPacket(int slot) implements Packet<ClientGamePacketListener> {
    public ClientboundSetCarriedItemPacket(FriendlyByteBuf buf) {
        this(buf.readByte());
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.writeByte(slot);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleSetCarriedItem(this);
    }
}
