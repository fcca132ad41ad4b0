package net.minecraft.network.protocol.game;

import com.mojang.datafixers.util.Pair;
import java.util.List;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/** Stand-in for Minecraft's ClientboundSetEquipmentPacket: only what the mod calls. */
public record ClientboundSetEquipmentPacket(int entity,
        List<Pair<EquipmentSlot, ItemStack>> slots) implements Packet<ClientGamePacketListener> {
    public ClientboundSetEquipmentPacket(FriendlyByteBuf buf) {
        this(buf.m_130242_(),
                buf.readList(b -> Pair.of(EquipmentSlot.values()[b.readUnsignedByte()], b.m_130267_())));
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.m_130130_(entity);
        // Minecraft sends no count: each slot byte sets its top bit when another entry follows.
        buf.writeCollection(slots, (b, s) -> { b.writeByte(s.getFirst().ordinal()); b.m_130055_(s.getSecond()); });
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleSetEquipment(this);
    }
}
