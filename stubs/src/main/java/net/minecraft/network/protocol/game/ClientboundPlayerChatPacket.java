package net.minecraft.network.protocol.game;

import java.util.UUID;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

/** Stand-in for Minecraft's ClientboundPlayerChatPacket: only what the mod calls. */
public record ClientboundPlayerChatPacket(UUID sender, int index,
        String message) implements Packet<ClientGamePacketListener> {
    public ClientboundPlayerChatPacket(FriendlyByteBuf buf) {
        this(buf.readUUID(), buf.m_130242_(), buf.m_130277_());
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        // Only these three go here; Minecraft adds signature, timestamp, salt, filter mask and
        // chat type.
        buf.writeUUID(sender);
        buf.m_130130_(index);
        buf.m_130070_(message);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handlePlayerChat(this);
    }
}
