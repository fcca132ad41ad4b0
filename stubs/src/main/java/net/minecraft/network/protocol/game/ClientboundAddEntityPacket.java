package net.minecraft.network.protocol.game;

import java.util.UUID;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** Stand-in for Minecraft's ClientboundAddEntityPacket: only what the mod calls. */
public record ClientboundAddEntityPacket(int id, UUID uuid, EntityType<?> type, double x, double y, double z,
        float xRot, float yRot, float yHeadRot) implements Packet<ClientGamePacketListener> {
    public ClientboundAddEntityPacket(FriendlyByteBuf buf) {
        this(buf.m_130242_(), buf.readUUID(), BuiltInRegistries.ENTITY_TYPE.get(buf.readResourceLocation()),
                buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(), buf.readFloat(),
                buf.readFloat());
    }

    public ClientboundAddEntityPacket(Entity entity) {
        this(entity.m_19879_(), entity.m_20148_(), entity.m_6095_(), entity.m_20185_(), entity.m_20186_(),
                entity.m_20189_(), entity.m_146909_(), entity.m_146908_(), entity.m_6080_());
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        // The game sends the type as a numeric id and the angles as single bytes, and it also
        // sends a data value and velocity, which this stub leaves out.
        buf.m_130130_(id);
        buf.writeUUID(uuid);
        buf.writeResourceLocation(BuiltInRegistries.ENTITY_TYPE.getKey(type));
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeFloat(xRot);
        buf.writeFloat(yRot);
        buf.writeFloat(yHeadRot);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleAddEntity(this);
    }
}
