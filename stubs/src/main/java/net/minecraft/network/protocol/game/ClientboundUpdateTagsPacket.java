package net.minecraft.network.protocol.game;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagNetworkSerialization;

/** Stand-in for Minecraft's ClientboundUpdateTagsPacket: only what the mod calls. */
public record ClientboundUpdateTagsPacket(
        Map<ResourceLocation, TagNetworkSerialization.NetworkPayload> tags) implements Packet<ClientGamePacketListener> {
    public ClientboundUpdateTagsPacket(FriendlyByteBuf buf) {
        this(readTags(buf));
    }

    private static Map<ResourceLocation, TagNetworkSerialization.NetworkPayload> readTags(FriendlyByteBuf buf) {
        Map<ResourceLocation, TagNetworkSerialization.NetworkPayload> tags = new LinkedHashMap<>();
        int count = buf.m_130242_();
        for (int i = 0; i < count; i++) tags.put(buf.readResourceLocation(), TagNetworkSerialization.NetworkPayload.read(buf));
        return tags;
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.writeCollection(tags.entrySet(), (b, e) -> { b.writeResourceLocation(e.getKey()); e.getValue().write(b); });
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleUpdateTags(this);
    }
}
