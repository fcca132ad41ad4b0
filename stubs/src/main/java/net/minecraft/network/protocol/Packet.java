package net.minecraft.network.protocol;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.PacketListener;

/** Stand-in for Minecraft's Packet: only what the mod calls. */
public interface Packet<T extends PacketListener> {
    /** Writes the packet's fields, in the order its buffer constructor reads them. */
    void m_5779_(FriendlyByteBuf buf);

    /** Hands the packet to the listener's matching handle method. */
    void m_5797_(T listener);
}
