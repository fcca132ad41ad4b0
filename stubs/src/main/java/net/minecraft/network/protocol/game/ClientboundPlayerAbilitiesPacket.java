package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.player.Abilities;

/** Stand-in for Minecraft's ClientboundPlayerAbilitiesPacket: only what the mod calls. */
public record ClientboundPlayerAbilitiesPacket(boolean invulnerable, boolean flying, boolean mayfly,
        boolean instabuild, float flyingSpeed,
        float walkingSpeed) implements Packet<ClientGamePacketListener> {
    public ClientboundPlayerAbilitiesPacket(FriendlyByteBuf buf) {
        this(buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readFloat(),
                buf.readFloat());
    }

    public ClientboundPlayerAbilitiesPacket(Abilities abilities) {
        this(abilities.invulnerable, abilities.flying, abilities.mayfly, abilities.instabuild,
                abilities.flyingSpeed, abilities.walkingSpeed);
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        // These are four separate booleans; Minecraft packs the four flags into one byte before
        // the two speeds.
        buf.writeBoolean(invulnerable);
        buf.writeBoolean(flying);
        buf.writeBoolean(mayfly);
        buf.writeBoolean(instabuild);
        buf.writeFloat(flyingSpeed);
        buf.writeFloat(walkingSpeed);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handlePlayerAbilities(this);
    }
}
