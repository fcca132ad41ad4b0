package net.minecraft.network;

/** Stand-in for Minecraft's PacketListener: the type a Connection hands its packets to. */
public interface PacketListener {
}
