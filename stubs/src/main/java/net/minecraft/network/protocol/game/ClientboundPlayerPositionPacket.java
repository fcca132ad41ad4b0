package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

/** Stand-in for Minecraft's ClientboundPlayerPositionPacket: only what the mod calls. */
public record ClientboundPlayerPositionPacket(double x, double y, double z, float yRot, float xRot,
        int relativeArguments, int id) implements Packet<ClientGamePacketListener> {
    /**
     * The relative-movement flags stay a raw byte here, where the game unpacks them into a set of
     * RelativeMovement values.
     */
    public ClientboundPlayerPositionPacket(FriendlyByteBuf buf) {
        this(buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(), buf.readFloat(),
                buf.readUnsignedByte(), buf.m_130242_());
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeFloat(yRot);
        buf.writeFloat(xRot);
        buf.writeByte(relativeArguments);
        buf.m_130130_(id);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handlePlayerPosition(this);
    }
}
