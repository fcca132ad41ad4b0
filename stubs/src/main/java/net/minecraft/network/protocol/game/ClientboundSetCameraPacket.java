package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

/** Stand-in for Minecraft's ClientboundSetCameraPacket: only what the mod calls. */
public record ClientboundSetCameraPacket(int cameraId) implements Packet<ClientGamePacketListener> {
    public ClientboundSetCameraPacket(FriendlyByteBuf buf) {
        this(buf.m_130242_());
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.m_130130_(cameraId);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleSetCamera(this);
    }
}
