package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

/** Stand-in for Minecraft's ClientboundSoundPacket: only what the mod calls. */
public record ClientboundSoundPacket(String sound, String source, double x, double y, double z, float volume,
        float pitch, long seed) implements Packet<ClientGamePacketListener> {
    public ClientboundSoundPacket(FriendlyByteBuf buf) {
        this(buf.m_130277_(), buf.m_130277_(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readFloat(), buf.readFloat(), buf.readLong());
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.m_130070_(sound);
        buf.m_130070_(source);
        // Full doubles here; Minecraft sends each coordinate as an int of eight times its value.
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeFloat(volume);
        buf.writeFloat(pitch);
        buf.writeLong(seed);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleSoundEvent(this);
    }
}
