package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

/** Stand-in for Minecraft's ClientboundLevelParticlesPacket: only what the mod calls. */
public record ClientboundLevelParticlesPacket(String particle, boolean overrideLimiter, double x, double y,
        double z, float xDist, float yDist, float zDist, float maxSpeed,
        int count) implements Packet<ClientGamePacketListener> {
    public ClientboundLevelParticlesPacket(FriendlyByteBuf buf) {
        this(buf.m_130277_(), buf.readBoolean(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readInt());
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        // Written as a string with no option data; Minecraft writes the type's registry id, and
        // its options after count.
        buf.m_130070_(particle);
        buf.writeBoolean(overrideLimiter);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeFloat(xDist);
        buf.writeFloat(yDist);
        buf.writeFloat(zDist);
        buf.writeFloat(maxSpeed);
        buf.writeInt(count);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleParticleEvent(this);
    }
}
