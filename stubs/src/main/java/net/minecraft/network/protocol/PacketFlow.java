package net.minecraft.network.protocol;

/** Stand-in for Minecraft's PacketFlow: only what the mod calls. */
public enum PacketFlow {
    SERVERBOUND, CLIENTBOUND
}
