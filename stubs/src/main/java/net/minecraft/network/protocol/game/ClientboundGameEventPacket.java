package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

/** Stand-in for Minecraft's ClientboundGameEventPacket: only what the mod calls. */
public record ClientboundGameEventPacket(Type m_132178_,
        float param) implements Packet<ClientGamePacketListener> {
    public ClientboundGameEventPacket(FriendlyByteBuf buf) {
        this(Type.TYPES.get(buf.readUnsignedByte()), buf.readFloat());
    }

    /** Starts the rain. */
    public static final Type f_132154_ = new Type();
    /** Changes the player's game mode (param: the mode's ordinal). */
    public static final Type f_132156_ = new Type();
    /** Sets the rain level (param: level). */
    public static final Type f_132160_ = new Type();
    /** Sets the thunder level (param: level). */
    public static final Type f_132161_ = new Type();

    /** A game event kind; its id is its place in TYPES. */
    public static final class Type {
        private static final List<Type> TYPES = new ArrayList<>();
        private final int id = TYPES.size();

        private Type() {
            TYPES.add(this);
        }
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.writeByte(m_132178_.id);
        buf.writeFloat(param);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleGameEvent(this);
    }
}
