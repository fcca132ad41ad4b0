package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

/** Stand-in for Minecraft's BundlePacket: only what the mod calls. */
public abstract class BundlePacket<T extends PacketListener> implements Packet<T> {
    private final Iterable<Packet<T>> packets;

    protected BundlePacket(Iterable<Packet<T>> packets) {
        this.packets = packets;
    }

    public Iterable<Packet<T>> m_264216_() {
        return packets;
    }
}
