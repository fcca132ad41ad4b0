package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

/** Stand-in for Minecraft's ClientboundSoundEntityPacket: only what the mod calls. */
public record ClientboundSoundEntityPacket(String sound, String source, int entityId, float volume,
        float pitch, long seed) implements Packet<ClientGamePacketListener> {
    public ClientboundSoundEntityPacket(FriendlyByteBuf buf) {
        this(buf.m_130277_(), buf.m_130277_(), buf.m_130242_(), buf.readFloat(), buf.readFloat(),
                buf.readLong());
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        // Sound and source go as strings; Minecraft writes a sound holder and a source enum.
        buf.m_130070_(sound);
        buf.m_130070_(source);
        buf.m_130130_(entityId);
        buf.writeFloat(volume);
        buf.writeFloat(pitch);
        buf.writeLong(seed);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleSoundEntityEvent(this);
    }
}
