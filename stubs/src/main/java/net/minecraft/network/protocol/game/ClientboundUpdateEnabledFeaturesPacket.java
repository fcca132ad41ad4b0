package net.minecraft.network.protocol.game;

import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;

/** Stand-in for Minecraft's ClientboundUpdateEnabledFeaturesPacket: only what the mod calls. */
public record ClientboundUpdateEnabledFeaturesPacket(
        Set<ResourceLocation> features) implements Packet<ClientGamePacketListener> {
    public ClientboundUpdateEnabledFeaturesPacket(FriendlyByteBuf buf) {
        this(new LinkedHashSet<>(buf.readList(FriendlyByteBuf::readResourceLocation)));
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.writeCollection(features, FriendlyByteBuf::writeResourceLocation);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleUpdateEnabledFeatures(this);
    }
}
