package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;
import java.util.Optional;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import org.slf4j.Logger;

/** Stand-in for Minecraft's ServerPlayer: a player on the integrated server (game mode, level, messages). */
public class ServerPlayer extends Player {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** The game mode. */
    public final ServerPlayerGameMode f_8941_ = new ServerPlayerGameMode();
    private final MinecraftServer server;
    private Optional<GlobalPos> lastDeathLocation = Optional.empty();
    private final ServerStatsCounter stats = new ServerStatsCounter();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    /** getStats */
    public ServerStatsCounter m_8951_() { return stats; }

    /** The level this player is in. */
    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }

    @Override
    public MinecraftServer m_20194_() { return server; }

    /** Set the game mode; false when it already was that one. */
    public boolean m_143403_(GameType mode) {
        if (!f_8941_.change(mode)) return false;
        server.onGameModeChanged(this);
        return true;
    }

    @Override
    public boolean m_5833_() { return f_8941_.m_9290_() == GameType.SPECTATOR; }

    @Override
    public boolean m_7500_() { return f_8941_.m_9290_() == GameType.CREATIVE; }

    /** Teleport; to another level only if EntityTravelToDimensionEvent (posted first) is not cancelled. */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        ServerLevel from = m_284548_();
        if (level != from) {
            if (MinecraftForge.EVENT_BUS.post(new EntityTravelToDimensionEvent(this, level.m_46472_()))) return;
            setLevel(level);
            level.m_7967_(this);
        }
        m_7678_(x, y, z, yRot, xRot);
        server.onPlayerMoved(this, level != from);
    }

    /** A system message to this player. */
    @Override
    public void m_213846_(Component message) {
        LOGGER.info("[system] {}: {}", m_6302_(), message.getString());
        server.onSystemMessage(this, message);
    }

    /** Where this player last died. */
    public Optional<GlobalPos> m_219759_() { return lastDeathLocation; }

    /** Dying also records where, and counts against LuckyTweaks' shared lives. */
    @Override
    public void m_6667_(DamageSource source) {
        super.m_6667_(source);
        if (!m_21224_()) return;
        lastDeathLocation = Optional.of(new GlobalPos(m_9236_().m_46472_(), m_20183_()));
        com.lwi.luckytweaks.api.LuckyTweaksApi.firePlayerFell(this);
        server.onPlayerDied(this, source);
    }

    /** Portal cooldown ticks: there are no portals here, so none is ever running. */
    public int m_287157_() { return 0; }
}
