package net.minecraft.network.protocol.game;

import java.util.List;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.SynchedEntityData;

/** Stand-in for Minecraft's ClientboundSetEntityDataPacket: only what the mod calls. */
public record ClientboundSetEntityDataPacket(int id,
        List<SynchedEntityData.DataValue<?>> packedItems) implements Packet<ClientGamePacketListener> {
    public ClientboundSetEntityDataPacket(FriendlyByteBuf buf) {
        this(buf.m_130242_(), buf.readList(SynchedEntityData.DataValue::read));
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.m_130130_(id);
        // Minecraft does not use a collection here: it writes each value and then a 255 end-marker
        // byte.
        buf.writeCollection(packedItems, (b, v) -> v.write(b));
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleSetEntityData(this);
    }
}
