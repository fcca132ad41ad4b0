package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;

/** Stand-in for Minecraft's SynchedEntityData: an entity's synced values by id, plain data only. */
public class SynchedEntityData {
    private final Map<Integer, DataValue<?>> values = new TreeMap<>();

    /** Values set on this entity, or null when none is (as the game's own non-default list). */
    @Nullable
    public List<DataValue<?>> m_252804_() {
        // Gives every set value; Minecraft's list holds only values that differ from their
        // defaults.
        return values.isEmpty() ? null : new ArrayList<>(values.values());
    }

    /** Stores the given values (what a received data packet carries). */
    public void assignValues(List<DataValue<?>> items) {
        for (DataValue<?> item : items) values.put(item.id(), item);
    }

    /** Sets one value. */
    public <T> void m_135381_(EntityDataAccessor<T> key, T value) {
        values.put(key.id(), new DataValue<>(key.id(), value));
    }

    /** One synced value; its type travels as a tag byte before it. */
    public record DataValue<T>(int id, T value) {
        private static final List<Class<?>> TYPES = List.of(Byte.class, Integer.class, Long.class,
                Float.class, Double.class, Boolean.class, String.class, UUID.class, ItemStack.class);

        public void write(FriendlyByteBuf buf) {
            int type = TYPES.indexOf(value.getClass());
            if (type < 0) throw new IllegalArgumentException("unsupported data type " + value.getClass());
            // The id goes as a VarInt and the type as an index into TYPES; Minecraft writes the id
            // as one byte and then a serializer id.
            buf.m_130130_(id);
            buf.writeByte(type);
            switch (type) {
                case 0 -> buf.writeByte((Byte) value);
                case 1 -> buf.m_130130_((Integer) value);
                case 2 -> buf.writeLong((Long) value);
                case 3 -> buf.writeFloat((Float) value);
                case 4 -> buf.writeDouble((Double) value);
                case 5 -> buf.writeBoolean((Boolean) value);
                case 6 -> buf.m_130070_((String) value);
                case 7 -> buf.writeUUID((UUID) value);
                default -> buf.m_130055_((ItemStack) value);
            }
        }

        public static DataValue<?> read(FriendlyByteBuf buf) {
            int id = buf.m_130242_();
            int type = buf.readUnsignedByte();
            Object value = switch (type) {
                case 0 -> buf.readByte();
                case 1 -> buf.m_130242_();
                case 2 -> buf.readLong();
                case 3 -> buf.readFloat();
                case 4 -> buf.readDouble();
                case 5 -> buf.readBoolean();
                case 6 -> buf.m_130277_();
                case 7 -> buf.readUUID();
                case 8 -> buf.m_130267_();
                default -> throw new IllegalStateException("unknown data type " + type);
            };
            return new DataValue<>(id, value);
        }
    }
}
