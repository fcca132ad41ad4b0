package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/** Stand-in for Minecraft's ClientboundPlayerCombatKillPacket: only what the mod calls. */
public record ClientboundPlayerCombatKillPacket(int playerId,
        Component message) implements Packet<ClientGamePacketListener> {
    public ClientboundPlayerCombatKillPacket(FriendlyByteBuf buf) {
        this(buf.m_130242_(), buf.readComponent());
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.m_130130_(playerId);
        buf.writeComponent(message);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handlePlayerCombatKill(this);
    }
}
