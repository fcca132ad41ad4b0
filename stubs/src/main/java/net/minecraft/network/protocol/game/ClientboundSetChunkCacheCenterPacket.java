package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

/** Stand-in for Minecraft's ClientboundSetChunkCacheCenterPacket: only what the mod calls. */
public record ClientboundSetChunkCacheCenterPacket(int x, int z) implements Packet<ClientGamePacketListener> {
    public ClientboundSetChunkCacheCenterPacket(FriendlyByteBuf buf) {
        this(buf.m_130242_(), buf.m_130242_());
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.m_130130_(x);
        buf.m_130130_(z);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleSetChunkCacheCenter(this);
    }
}
