package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;

/** Stand-in for Minecraft's ClientboundCustomPayloadPacket: only what the mod calls. */
public record ClientboundCustomPayloadPacket(ResourceLocation identifier,
        byte[] data) implements Packet<ClientGamePacketListener> {
    public ClientboundCustomPayloadPacket(FriendlyByteBuf buf) {
        this(buf.readResourceLocation(), buf.readByteArray());
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.writeResourceLocation(identifier);
        // The payload is length-prefixed here; Minecraft writes its raw bytes, running to the
        // packet's end.
        buf.writeByteArray(data);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleCustomPayload(this);
    }
}
