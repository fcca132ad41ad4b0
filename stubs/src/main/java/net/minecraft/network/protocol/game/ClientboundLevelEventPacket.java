package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

/** Stand-in for Minecraft's ClientboundLevelEventPacket: only what the mod calls. */
public record ClientboundLevelEventPacket(int type, BlockPos pos, int data,
        boolean globalEvent) implements Packet<ClientGamePacketListener> {
    public ClientboundLevelEventPacket(FriendlyByteBuf buf) {
        this(buf.readInt(), buf.readBlockPos(), buf.readInt(), buf.readBoolean());
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.writeInt(type);
        buf.writeBlockPos(pos);
        buf.writeInt(data);
        buf.writeBoolean(globalEvent);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleLevelEvent(this);
    }
}
