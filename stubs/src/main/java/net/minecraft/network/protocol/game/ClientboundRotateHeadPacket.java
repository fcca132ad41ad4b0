package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

/** Stand-in for Minecraft's ClientboundRotateHeadPacket: only what the mod calls. */
public record ClientboundRotateHeadPacket(int entityId,
        byte yHeadRot) implements Packet<ClientGamePacketListener> {
    public ClientboundRotateHeadPacket(FriendlyByteBuf buf) {
        this(buf.m_130242_(), buf.readByte());
    }

    public ClientboundRotateHeadPacket(Entity entity, byte yHeadRot) {
        this(entity.m_19879_(), yHeadRot);
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.m_130130_(entityId);
        buf.writeByte(yHeadRot);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleRotateHead(this);
    }
}
