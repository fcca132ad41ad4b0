package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

/** Stand-in for Minecraft's ClientboundSetTimePacket: only what the mod calls. */
public record ClientboundSetTimePacket(long gameTime, long dayTime,
        boolean dayTimeTicking) implements Packet<ClientGamePacketListener> {
    public ClientboundSetTimePacket(FriendlyByteBuf buf) {
        this(buf.readLong(), buf.readLong(), buf.readBoolean());
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        // Minecraft sends no flag; it negates dayTime when the daylight cycle stops.
        buf.writeLong(gameTime);
        buf.writeLong(dayTime);
        buf.writeBoolean(dayTimeTicking);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleSetTime(this);
    }
}
