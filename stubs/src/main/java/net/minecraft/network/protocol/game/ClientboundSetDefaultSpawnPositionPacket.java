package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

/** Stand-in for Minecraft's ClientboundSetDefaultSpawnPositionPacket: only what the mod calls. */
public record ClientboundSetDefaultSpawnPositionPacket(BlockPos pos,
        float angle) implements Packet<ClientGamePacketListener> {
    public ClientboundSetDefaultSpawnPositionPacket(FriendlyByteBuf buf) {
        this(buf.readBlockPos(), buf.readFloat());
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeFloat(angle);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleSetDefaultSpawnPosition(this);
    }
}
