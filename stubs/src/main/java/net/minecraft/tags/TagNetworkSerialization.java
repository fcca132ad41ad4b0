package net.minecraft.tags;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

/** Stand-in for Minecraft's TagNetworkSerialization: only what the mod calls. */
public class TagNetworkSerialization {
    /**
     * The tags of every registry, by registry id. The stand-in registries define no tags, so no
     * registry has a payload to send.
     */
    public static Map<ResourceLocation, NetworkPayload> m_245799_(RegistryAccess registries) {
        return new LinkedHashMap<>();
    }

    /** One registry's tags: tag id to the numeric ids of its elements. */
    public record NetworkPayload(Map<ResourceLocation, int[]> tags) {
        public void write(FriendlyByteBuf buf) {
            buf.writeCollection(tags.entrySet(), (b, e) -> {
                b.writeResourceLocation(e.getKey());
                b.m_130130_(e.getValue().length);
                for (int id : e.getValue()) b.m_130130_(id);
            });
        }

        public static NetworkPayload read(FriendlyByteBuf buf) {
            Map<ResourceLocation, int[]> tags = new LinkedHashMap<>();
            int count = buf.m_130242_();
            for (int i = 0; i < count; i++) {
                ResourceLocation tag = buf.readResourceLocation();
                int[] ids = new int[buf.m_130242_()];
                for (int j = 0; j < ids.length; j++) ids[j] = buf.m_130242_();
                tags.put(tag, ids);
            }
            return new NetworkPayload(tags);
        }
    }
}
