package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

/** Stand-in for Minecraft's ClientboundResourcePackPacket: only what the mod calls. */
public record ClientboundResourcePackPacket(String url, String hash,
        boolean required) implements Packet<ClientGamePacketListener> {
    public ClientboundResourcePackPacket(FriendlyByteBuf buf) {
        this(buf.m_130277_(), buf.m_130277_(), buf.readBoolean());
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.m_130070_(url);
        buf.m_130070_(hash);
        // Minecraft also writes an optional prompt component after required.
        buf.writeBoolean(required);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleResourcePack(this);
    }
}
