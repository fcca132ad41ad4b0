package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

/** Stand-in for Minecraft's ClientboundPlayerInfoUpdatePacket: only what the mod calls. */
public record ClientboundPlayerInfoUpdatePacket(
        List<Entry> entries) implements Packet<ClientGamePacketListener> {
    public ClientboundPlayerInfoUpdatePacket(FriendlyByteBuf buf) {
        this(buf.readList(Entry::new));
    }

    /** The packet that lists every given player (profile id, name, game mode). */
    public static ClientboundPlayerInfoUpdatePacket m_247122_(Collection<ServerPlayer> players) {
        List<Entry> entries = new ArrayList<>(players.size());
        for (ServerPlayer player : players) {
            entries.add(new Entry(player.m_20148_(), player.m_6302_(), player.f_8941_.m_9290_()));
        }
        return new ClientboundPlayerInfoUpdatePacket(entries);
    }

    public record Entry(UUID profileId, String name, @Nullable GameType gameMode) {
        Entry(FriendlyByteBuf buf) {
            this(buf.readUUID(), buf.m_130277_(), buf.readNullableEnum(GameType.class));
        }

        /**
         * Each entry holds only id, name and game mode; Minecraft's packet starts with an action
         * set and also carries profile properties, chat session, latency, listed flag and display
         * name.
         */
        void write(FriendlyByteBuf buf) {
            buf.writeUUID(profileId);
            buf.m_130070_(name);
            buf.writeNullableEnum(gameMode);
        }
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.writeCollection(entries, (b, e) -> e.write(b));
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handlePlayerInfoUpdate(this);
    }
}
