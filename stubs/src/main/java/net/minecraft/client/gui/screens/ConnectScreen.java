/*
 * Unlike Minecraft, this stub opens no network connection and no thread.
 */
package net.minecraft.client.gui.screens;

import com.mojang.logging.LogUtils;
import java.util.Optional;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

/**
 * Stand-in for Minecraft's ConnectScreen: shown while joining a server; on its first tick it
 * connects, and the server at the address logs the player in to its overworld in survival (a
 * remote world: no integrated server).
 */
public class ConnectScreen extends Screen {
    private final Screen parent;
    private Connection connection;
    public final ServerAddress address;
    public final ServerData serverData;

    private ConnectScreen(Screen parent, ServerAddress address, ServerData serverData) {
        super(Component.m_237115_("connect.connecting"));
        this.parent = parent;
        this.address = address;
        this.serverData = serverData;
    }

    public static void m_278792_(Screen parent, Minecraft minecraft, ServerAddress address, ServerData serverData, boolean quickPlay) {
        minecraft.m_91152_(new ConnectScreen(parent, address, serverData));
    }

    @Override
    protected void m_7856_() {
        m_142416_(Button.m_253074_(Component.m_237115_("gui.cancel"), b -> f_96541_.m_91152_(parent))
                .m_252987_(f_96543_ / 2 - 100, f_96544_ / 4 + 132, 200, 20).m_253136_());
    }

    /**
     * The login packet is built locally from fixed values, the player joins, and the screen closes
     * within a single tick, where Minecraft waits on the server.
     */
    @Override
    public void m_86600_() {
        if (connection != null) return;
        connection = new Connection(PacketFlow.CLIENTBOUND);
        ClientPacketListener listener = new ClientPacketListener(f_96541_, parent, connection, serverData,
                f_96541_.m_91094_().m_92548_(), f_96541_.m_261007_().m_285995_(false, null, null));
        connection.m_129505_(listener);
        listener.handleLogin(new ClientboundLoginPacket(1, false, GameType.SURVIVAL, null, Set.of(Level.f_46428_),
                RegistryAccess.BUILTIN, ResourceKey.m_135785_(Registries.DIMENSION_TYPE, Level.f_46428_.m_135782_()),
                Level.f_46428_, 0L, 8, 10, 10, false, true, false, false, Optional.empty(), 0));
        f_96541_.m_91152_(null);
        LogUtils.getLogger().info("Joined the world of {}", serverData.f_105363_);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, f_96544_ / 2 - 50, 0xFFFFFF);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6913_() {
        return false;
    }
}
