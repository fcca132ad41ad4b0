package net.minecraft.network.protocol.game;

import java.util.Optional;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

/**
 * Stand-in for Minecraft's ClientboundRespawnPacket: only what the mod calls. Components: dimension
 * type, dimension, hashed seed, game type, previous game type (nullable), debug world, flat world,
 * data to keep, last death location, portal cooldown.
 */
public record ClientboundRespawnPacket(ResourceKey<DimensionType> m_237794_, ResourceKey<Level> m_132955_,
        long m_132956_, GameType gameType, GameType previousGameType, boolean m_132959_, boolean m_132960_,
        byte dataToKeep, Optional<GlobalPos> m_237785_,
        int m_287149_) implements Packet<ClientGamePacketListener> {
    public ClientboundRespawnPacket(FriendlyByteBuf buf) {
        this(buf.readResourceKey(Registries.DIMENSION_TYPE), buf.readResourceKey(Registries.f_256858_),
                buf.readLong(), buf.readNullableEnum(GameType.class), buf.readNullableEnum(GameType.class),
                buf.readBoolean(), buf.readBoolean(), buf.readByte(),
                buf.readOptional(FriendlyByteBuf::readGlobalPos), buf.m_130242_());
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.writeResourceKey(m_237794_);
        buf.writeResourceKey(m_132955_);
        buf.writeLong(m_132956_);
        buf.writeNullableEnum(gameType);
        buf.writeNullableEnum(previousGameType);
        buf.writeBoolean(m_132959_);
        buf.writeBoolean(m_132960_);
        buf.writeByte(dataToKeep);
        buf.writeOptional(m_237785_, FriendlyByteBuf::writeGlobalPos);
        buf.m_130130_(m_287149_);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleRespawn(this);
    }
}
