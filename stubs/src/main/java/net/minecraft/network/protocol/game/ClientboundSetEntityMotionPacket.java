package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

/** Stand-in for Minecraft's ClientboundSetEntityMotionPacket: only what the mod calls. */
public record ClientboundSetEntityMotionPacket(int id, double xa, double ya,
        double za) implements Packet<ClientGamePacketListener> {
    public ClientboundSetEntityMotionPacket(FriendlyByteBuf buf) {
        this(buf.m_130242_(), buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    public ClientboundSetEntityMotionPacket(Entity entity) {
        this(entity.m_19879_(), entity.getDeltaMovement().f_82479_, entity.getDeltaMovement().f_82480_,
                entity.getDeltaMovement().f_82481_);
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.m_130130_(id);
        // Full doubles here; Minecraft clamps each axis to ±3.9 and sends it as a short scaled by
        // 8000.
        buf.writeDouble(xa);
        buf.writeDouble(ya);
        buf.writeDouble(za);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleSetEntityMotion(this);
    }
}
