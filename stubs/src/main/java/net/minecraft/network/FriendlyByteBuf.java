package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;

/** Stand-in for Minecraft's FriendlyByteBuf: a netty ByteBuf with the game's plain data codecs. */
public class FriendlyByteBuf {
    private static final int MAX_STRING = 32767;
    /**
     * The game's buffer is itself a ByteBuf. This one only wraps one and exposes a few of its
     * methods.
     */
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public void writeByte(int v) { source.writeByte(v); }
    public void writeShort(int v) { source.writeShort(v); }
    public void writeInt(int v) { source.writeInt(v); }
    public void writeLong(long v) { source.writeLong(v); }
    public void writeFloat(float v) { source.writeFloat(v); }
    public void writeDouble(double v) { source.writeDouble(v); }
    public void writeBoolean(boolean v) { source.writeBoolean(v); }
    public byte readByte() { return source.readByte(); }
    public short readUnsignedByte() { return source.readUnsignedByte(); }
    public short readShort() { return source.readShort(); }
    public int readInt() { return source.readInt(); }
    public long readLong() { return source.readLong(); }
    public float readFloat() { return source.readFloat(); }
    public double readDouble() { return source.readDouble(); }
    public boolean readBoolean() { return source.readBoolean(); }
    public void readBytes(byte[] into) { source.readBytes(into); }
    public int readableBytes() { return source.readableBytes(); }
    public boolean release() { return source.release(); }

    /** Writes a var int: seven bits a byte, low bits first, high bit set while more follow. */
    public void m_130130_(int value) {
        while ((value & ~0x7F) != 0) {
            source.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
    }

    public int m_130242_() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = source.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalStateException("var int too long");
    }

    public void m_130070_(String text) {
        // The game throws its encoder exception here and also limits the UTF-8 byte count. This
        // stub checks only the char count.
        if (text.length() > MAX_STRING) throw new IllegalArgumentException("string too long: " + text.length());
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        m_130130_(bytes.length);
        source.writeBytes(bytes);
    }

    public String m_130277_() {
        int length = m_130242_();
        // The game throws its decoder exception here and also rejects a decoded string longer than
        // the char limit, which this stub never checks.
        if (length < 0 || length > MAX_STRING * 3 || length > source.readableBytes()) {
            throw new IllegalStateException("bad string length " + length);
        }
        String text = source.toString(source.readerIndex(), length, StandardCharsets.UTF_8);
        source.skipBytes(length);
        return text;
    }

    /** Writes a stack as present flag, item id, count and enchantments (no NBT in the stand-ins). */
    public void m_130055_(ItemStack stack) {
        writeBoolean(!stack.m_41619_());
        if (stack.m_41619_()) return;
        // The game sends the item as a numeric registry id, the count as one byte and the stack's
        // NBT tag. This stub sends the id's text, a var int count and an enchantment list instead.
        writeResourceLocation(BuiltInRegistries.ITEM.getKey(stack.m_41720_()));
        m_130130_(stack.m_41613_());
        writeCollection(stack.getAllEnchantments().entrySet(), (b, e) -> {
            b.writeResourceLocation(BuiltInRegistries.ENCHANTMENT.getKey(e.getKey()));
            b.m_130130_(e.getValue());
        });
    }

    public ItemStack m_130267_() {
        if (!readBoolean()) return ItemStack.f_41583_;
        Item item = BuiltInRegistries.ITEM.get(readResourceLocation());
        int count = m_130242_();
        // An id unknown to this game reads as the empty stack; its bytes are still consumed.
        ItemStack stack = item == null ? ItemStack.f_41583_ : new ItemStack(item, count);
        int enchantments = m_130242_();
        for (int i = 0; i < enchantments; i++) {
            Enchantment enchantment = BuiltInRegistries.ENCHANTMENT.get(readResourceLocation());
            int level = m_130242_();
            if (enchantment != null && !stack.m_41619_()) stack.m_41663_(enchantment, level);
        }
        return stack;
    }

    public void writeUUID(UUID id) {
        writeLong(id.getMostSignificantBits());
        writeLong(id.getLeastSignificantBits());
    }

    public UUID readUUID() {
        return new UUID(readLong(), readLong());
    }

    public void writeBlockPos(BlockPos pos) {
        writeLong(BlockPos.m_121882_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()));
    }

    public BlockPos readBlockPos() {
        return BlockPos.m_122022_(readLong());
    }

    public void writeResourceLocation(ResourceLocation id) {
        m_130070_(id.toString());
    }

    public ResourceLocation readResourceLocation() {
        String text = m_130277_();
        ResourceLocation id = ResourceLocation.m_135820_(text);
        if (id == null) throw new IllegalStateException("bad resource location " + text);
        return id;
    }

    /** Keys travel as their location; the reader names the registry. */
    public void writeResourceKey(ResourceKey<?> key) {
        writeResourceLocation(key.m_135782_());
    }

    public <T> ResourceKey<T> readResourceKey(ResourceKey<? extends Registry<T>> registry) {
        return ResourceKey.m_135785_(registry, readResourceLocation());
    }

    public void writeGlobalPos(GlobalPos pos) {
        writeResourceKey(pos.dimension());
        writeBlockPos(pos.pos());
    }

    public GlobalPos readGlobalPos() {
        return new GlobalPos(readResourceKey(Registries.f_256858_), readBlockPos());
    }

    /** Components travel as their plain text. */
    public void writeComponent(Component text) {
        // The game writes components as JSON, so their style and translation keys survive. Here
        // only the plain text travels, and a read always gives a literal component.
        m_130070_(text.getString());
    }

    public Component readComponent() {
        return Component.m_237113_(m_130277_());
    }

    public <T> void writeCollection(Collection<T> items, BiConsumer<FriendlyByteBuf, T> writer) {
        m_130130_(items.size());
        for (T item : items) writer.accept(this, item);
    }

    public <T> List<T> readList(Function<FriendlyByteBuf, T> reader) {
        int count = m_130242_();
        if (count < 0 || count > source.readableBytes()) throw new IllegalStateException("bad list size " + count);
        List<T> items = new ArrayList<>(count);
        for (int i = 0; i < count; i++) items.add(reader.apply(this));
        return items;
    }

    public <T> void writeOptional(Optional<T> value, BiConsumer<FriendlyByteBuf, T> writer) {
        writeBoolean(value.isPresent());
        value.ifPresent(v -> writer.accept(this, v));
    }

    public <T> Optional<T> readOptional(Function<FriendlyByteBuf, T> reader) {
        return readBoolean() ? Optional.of(reader.apply(this)) : Optional.empty();
    }

    public void writeByteArray(byte[] bytes) {
        m_130130_(bytes.length);
        source.writeBytes(bytes);
    }

    public byte[] readByteArray() {
        int length = m_130242_();
        if (length < 0 || length > source.readableBytes()) throw new IllegalStateException("bad array length " + length);
        byte[] bytes = new byte[length];
        source.readBytes(bytes);
        return bytes;
    }

    /** Writes an enum constant as its ordinal, or -1 for null. */
    public void writeNullableEnum(Enum<?> value) {
        writeByte(value == null ? -1 : value.ordinal());
    }

    public <E extends Enum<E>> E readNullableEnum(Class<E> type) {
        int ordinal = readByte();
        return ordinal < 0 ? null : type.getEnumConstants()[ordinal];
    }
}
