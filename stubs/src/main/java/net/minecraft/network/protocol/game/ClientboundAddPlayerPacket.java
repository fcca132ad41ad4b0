package net.minecraft.network.protocol.game;

import java.util.UUID;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.player.Player;

/** Stand-in for Minecraft's ClientboundAddPlayerPacket: only what the mod calls. */
public record ClientboundAddPlayerPacket(int entityId, UUID playerId, double x, double y, double z,
        float yRot, float xRot) implements Packet<ClientGamePacketListener> {
    public ClientboundAddPlayerPacket(FriendlyByteBuf buf) {
        this(buf.m_130242_(), buf.readUUID(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readFloat(), buf.readFloat());
    }

    public ClientboundAddPlayerPacket(Player player) {
        this(player.m_19879_(), player.m_20148_(), player.m_20185_(), player.m_20186_(), player.m_20189_(),
                player.m_146908_(), player.m_146909_());
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.m_130130_(entityId);
        buf.writeUUID(playerId);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        // The game packs each angle into one byte; here they travel as full floats.
        buf.writeFloat(yRot);
        buf.writeFloat(xRot);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleAddPlayer(this);
    }
}
