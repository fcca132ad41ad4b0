package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.Difficulty;

/** Stand-in for Minecraft's ClientboundChangeDifficultyPacket: only what the mod calls. */
public record ClientboundChangeDifficultyPacket(Difficulty difficulty,
        boolean locked) implements Packet<ClientGamePacketListener> {
    public ClientboundChangeDifficultyPacket(FriendlyByteBuf buf) {
        // Indexing values() directly throws on a byte past the last difficulty; Minecraft's
        // Difficulty.byId wraps it instead.
        this(Difficulty.values()[buf.readUnsignedByte()], buf.readBoolean());
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.writeByte(difficulty.ordinal());
        buf.writeBoolean(locked);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleChangeDifficulty(this);
    }
}
