package net.minecraft.network.protocol.game;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

/**
 * Stand-in for Minecraft's ClientboundLoginPacket: only what the mod calls. Components, in order:
 * player id, hardcore, game type, previous game type (nullable), levels, registries, dimension
 * type, dimension, hashed seed, max players, view distance, simulation distance, reduced debug
 * info, show death screen, debug world, flat world, last death location, portal cooldown. The
 * registries are not written: both sides use the stand-in's built-in ones.
 */
public record ClientboundLoginPacket(int f_132360_, boolean f_132362_, GameType gameType,
        GameType previousGameType, Set<ResourceKey<Level>> f_132365_, RegistryAccess f_132366_,
        ResourceKey<DimensionType> f_132367_, ResourceKey<Level> f_132368_, long f_132361_, int f_132369_,
        int f_132370_, int f_195761_, boolean f_132371_, boolean f_132372_, boolean f_132373_,
        boolean f_132374_, Optional<GlobalPos> f_238174_,
        int f_286971_) implements Packet<ClientGamePacketListener> {
    public ClientboundLoginPacket(FriendlyByteBuf buf) {
        this(buf.m_130242_(), buf.readBoolean(), buf.readNullableEnum(GameType.class),
                buf.readNullableEnum(GameType.class),
                new LinkedHashSet<>(buf.readList(b -> b.readResourceKey(Registries.f_256858_))),
                RegistryAccess.BUILTIN, buf.readResourceKey(Registries.DIMENSION_TYPE),
                buf.readResourceKey(Registries.f_256858_), buf.readLong(), buf.m_130242_(), buf.m_130242_(),
                buf.m_130242_(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(),
                buf.readOptional(FriendlyByteBuf::readGlobalPos), buf.m_130242_());
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.m_130130_(f_132360_);
        buf.writeBoolean(f_132362_);
        buf.writeNullableEnum(gameType);
        buf.writeNullableEnum(previousGameType);
        buf.writeCollection(f_132365_, FriendlyByteBuf::writeResourceKey);
        buf.writeResourceKey(f_132367_);
        buf.writeResourceKey(f_132368_);
        buf.writeLong(f_132361_);
        buf.m_130130_(f_132369_);
        buf.m_130130_(f_132370_);
        buf.m_130130_(f_195761_);
        buf.writeBoolean(f_132371_);
        buf.writeBoolean(f_132372_);
        buf.writeBoolean(f_132373_);
        buf.writeBoolean(f_132374_);
        buf.writeOptional(f_238174_, FriendlyByteBuf::writeGlobalPos);
        buf.m_130130_(f_286971_);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleLogin(this);
    }
}
