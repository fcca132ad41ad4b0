package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;

/** Stand-in for Minecraft's ClientboundOpenBookPacket: only what the mod calls. */
public record ClientboundOpenBookPacket(InteractionHand hand) implements Packet<ClientGamePacketListener> {
    public ClientboundOpenBookPacket(FriendlyByteBuf buf) {
        this(InteractionHand.values()[buf.readUnsignedByte()]);
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.writeByte(hand.ordinal());
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleOpenBook(this);
    }
}
