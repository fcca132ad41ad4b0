package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import org.slf4j.Logger;

/** Stand-in for Minecraft's LocalPlayer: the client's own player. */
public class LocalPlayer extends AbstractClientPlayer {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Minecraft minecraft;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, GameProfile profile) {
        super(level, profile);
        this.minecraft = minecraft;
    }

    private GameType gameMode() {
        return minecraft.f_91072_ == null ? GameType.SURVIVAL : minecraft.f_91072_.m_105295_();
    }

    @Override
    public boolean m_5833_() { return gameMode() == GameType.SPECTATOR; }

    @Override
    public boolean m_7500_() { return gameMode() == GameType.CREATIVE; }

    /** Ask to respawn after death (the single-player server makes a new player). */
    public void m_7583_() {
        IntegratedServer server = minecraft.m_91092_();
        if (server == null) {
            LOGGER.info("Respawn asked with no single-player server");
            return;
        }
        server.execute(() -> {
            ServerPlayer player = server.m_6846_().m_11259_(m_20148_());
            if (player != null) server.respawn(player);
        });
    }

    /** Show a message: in the chat, or above the hotbar (logged) when actionBar is set. */
    @Override
    public void m_5661_(Component message, boolean actionBar) {
        if (actionBar) LOGGER.info("[actionbar] {}", message.getString());
        else minecraft.f_91065_.m_93076_().m_93785_(message);
    }
}
