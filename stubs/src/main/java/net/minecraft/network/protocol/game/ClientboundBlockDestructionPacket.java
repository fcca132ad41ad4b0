package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

/** Stand-in for Minecraft's ClientboundBlockDestructionPacket: only what the mod calls. */
public record ClientboundBlockDestructionPacket(int id, BlockPos pos,
        int progress) implements Packet<ClientGamePacketListener> {
    public ClientboundBlockDestructionPacket(FriendlyByteBuf buf) {
        this(buf.m_130242_(), buf.readBlockPos(), buf.readUnsignedByte());
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.m_130130_(id);
        buf.writeBlockPos(pos);
        buf.writeByte(progress);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleBlockDestruction(this);
    }
}
