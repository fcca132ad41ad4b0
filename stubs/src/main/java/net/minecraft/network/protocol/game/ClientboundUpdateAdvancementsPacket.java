package net.minecraft.network.protocol.game;

import java.util.List;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;

/** Stand-in for Minecraft's ClientboundUpdateAdvancementsPacket: only what the mod calls. */
public record ClientboundUpdateAdvancementsPacket(boolean reset,
        List<ResourceLocation> removed) implements Packet<ClientGamePacketListener> {
    public ClientboundUpdateAdvancementsPacket(FriendlyByteBuf buf) {
        this(buf.readBoolean(), buf.readList(FriendlyByteBuf::readResourceLocation));
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        // Only reset and removed ids; Minecraft's packet also carries added advancements and
        // progress.
        buf.writeBoolean(reset);
        buf.writeCollection(removed, FriendlyByteBuf::writeResourceLocation);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleUpdateAdvancements(this);
    }
}
