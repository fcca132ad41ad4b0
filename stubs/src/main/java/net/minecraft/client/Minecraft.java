package net.minecraft.client;

import com.mojang.authlib.minecraft.MinecraftSessionService;
import com.mojang.blaze3d.platform.Window;
import com.mojang.logging.LogUtils;
import java.io.File;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.telemetry.ClientTelemetryManager;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import org.slf4j.Logger;

/** Stand-in for Minecraft's Minecraft: the client singleton (screen, level, player, options, task queue run on the client thread, world join/leave). */
public class Minecraft extends BlockableEventLoop {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static Minecraft instance;

    // Members the mod uses under two names (f_91073_/level, f_91080_/screen, f_91066_/options,
    // f_91062_/font) are always written together.
    /** Game directory. */
    public final File f_91069_;
    public final Options f_91066_;
    public final Options options;
    public final Font f_91062_;
    public final Font font;
    public final Gui f_91065_;
    public final KeyboardHandler f_91068_;
    /** The client level (same as {@link #level}). */
    public ClientLevel f_91073_;
    public ClientLevel level;
    public LocalPlayer f_91074_;
    /** The current screen (same as {@link #screen}). */
    public Screen f_91080_;
    public Screen screen;
    public MultiPlayerGameMode f_91072_;

    private final User user;
    private final Window window = new Window();
    private final SoundManager soundManager = new SoundManager();
    private final ToastComponent toasts = new ToastComponent();
    private final MinecraftSessionService sessionService = new MinecraftSessionService();
    private final ClientTelemetryManager telemetry = new ClientTelemetryManager();
    private final LevelStorageSource levelSource;
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher(entityModels);
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final SkinManager skinManager = new SkinManager();
    private final TextureManager textureManager = new TextureManager();
    private volatile boolean running = true;
    private boolean pause;
    private IntegratedServer singleplayerServer;
    private ClientPacketListener connection;
    private GuiGraphics lastFrame;
    private java.util.List<String> lastRendered = java.util.List.of();

    public Minecraft(File gameDirectory, User user) {
        instance = this;
        this.f_91069_ = gameDirectory;
        this.user = user;
        this.f_91066_ = this.options = new Options();
        this.f_91062_ = this.font = new Font();
        this.f_91068_ = new KeyboardHandler();
        this.levelSource = new LevelStorageSource(gameDirectory.toPath().resolve("saves"));
        this.f_91065_ = new Gui(this);
    }

    /** The instance. */
    public static Minecraft m_91087_() { return instance; }

    public static Minecraft getInstance() { return m_91087_(); }

    /** One client tick and one frame: tasks, tick events, screen/level/player ticks, then the frame. */
    public void runTick() {
        runAllTasks();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (screen != null) screen.m_86600_();
        pause = singleplayerServer != null && screen != null && screen.m_7043_();
        if (singleplayerServer != null) singleplayerServer.tickServer(pause);
        if (level != null && !pause) level.tickTime();
        if (f_91074_ != null && !pause) {
            LocalPlayer ticking = f_91074_;
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, ticking));
            ticking.m_8119_();
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, ticking));
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));

        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START));
        if (level != null) renderPlayers();
        GuiGraphics graphics = new GuiGraphics(this);
        if (level != null && f_91074_ != null && !options.f_92062_) {
            for (VanillaGuiOverlay overlay : VanillaGuiOverlay.values()) {
                if (!MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Pre(graphics, overlay.type()))) {
                    MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(graphics, overlay.type()));
                }
            }
        }
        if (level != null && f_91074_ != null) MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics));
        if (screen != null) screen.m_88315_(graphics, -1, -1, 0.0F);
        lastFrame = graphics;
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END));
    }

    /** What the last frame drew. */
    public GuiGraphics lastFrame() { return lastFrame; }

    /** Draws each player of the level with the renderer of its skin model, at full light, then posts the level stage (camera at the player's eyes). */
    private void renderPlayers() {
        MultiBufferSource.BufferSource buffers = renderBuffers.bufferSource();
        long before = buffers.batches();
        for (net.minecraft.world.entity.Entity entity : level.m_104735_()) {
            if (entity instanceof AbstractClientPlayer player) {
                entityRenderDispatcher.getSkinMap().get(player.m_108564_())
                        .render(player, 1.0F, new com.mojang.blaze3d.vertex.PoseStack(), buffers, 0xF000F0);
            }
        }
        if (f_91074_ != null) MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.RenderLevelStageEvent(
                net.minecraftforge.client.event.RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, new com.mojang.blaze3d.vertex.PoseStack(),
                new Camera(new net.minecraft.world.phys.Vec3(f_91074_.m_20185_(), f_91074_.m_20186_() + 1.62, f_91074_.m_20189_()))));
        buffers.endBatch();
        java.util.List<String> drawn = buffers.drawn();
        lastRendered = drawn.subList((int) Math.max(0, drawn.size() - (buffers.batches() - before)), drawn.size());
    }

    /** The render types the players and the level stage of the last frame were drawn with (none outside a world). */
    public java.util.List<String> lastRendered() { return level != null ? lastRendered : java.util.List.of(); }

    public boolean isRunning() { return running; }

    /** Stop the game (the loop ends; a world in play is left). */
    public void m_91395_() {
        if (!running) return;
        running = false;
        LOGGER.info("Stopping!");
        if (f_91073_ != null || singleplayerServer != null) clearLevelAndPlayer();
    }

    // ---------------------------------------------------------------- screens

    /**
     * Opens a screen: null with no level opens a TitleScreen; posts ScreenEvent.Opening (a listener
     * may cancel or replace the screen); calls the old screen's removed; inits the new one at the
     * GUI size.
     */
    public void m_91152_(Screen next) {
        if (next == null && f_91073_ == null) next = new TitleScreen();
        if (next != null) {
            ScreenEvent.Opening event = new ScreenEvent.Opening(screen, next);
            if (MinecraftForge.EVENT_BUS.post(event)) return;
            next = event.getNewScreen();
        }
        Screen old = screen;
        if (old != null && old != next) old.m_7861_();
        f_91080_ = screen = next;
        if (next != null) next.init(this, window.m_85445_(), window.m_85446_());
    }

    public void setScreen(Screen next) { m_91152_(next); }

    /** Whether the game is paused (a pausing screen over a single-player world). */
    public boolean m_91104_() { return pause; }

    // ---------------------------------------------------------------- worlds

    /** Close the connection of a world received from a server (a single-player world has none). */
    public void disconnect() {
        if (connection != null) connection.disconnect();
    }

    /** Leave the world: stop the integrated server, clear level and player. The screen is kept. */
    public void m_91399_() {
        clearLevelAndPlayer();
    }

    /** Leave the world and show the given screen. */
    public void m_91320_(Screen next) {
        m_91152_(next);
        clearLevelAndPlayer();
    }

    private void clearLevelAndPlayer() {
        boolean wasInWorld = f_91074_ != null;
        if (wasInWorld) {
            MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        }
        IntegratedServer server = singleplayerServer;
        singleplayerServer = null;
        if (server != null) server.halt();
        ClientPacketListener listener = connection;
        connection = null;
        if (listener != null) listener.onDisconnect();
        f_91073_ = level = null;
        f_91074_ = null;
        f_91072_ = null;
        pause = false;
        if (wasInWorld) LOGGER.info("Left the world");
    }

    /**
     * Join a world: the client level, game mode and player are set, LoggingIn is posted and the
     * world screen (null) is shown. Called by the integrated server start and by the packet
     * listener's login.
     */
    public void joinLevel(ClientLevel newLevel, LocalPlayer newPlayer, MultiPlayerGameMode mode,
                          ClientPacketListener listener) {
        f_91073_ = level = newLevel;
        f_91074_ = newPlayer;
        f_91072_ = mode;
        connection = listener;
        newLevel.m_104630_(newPlayer.m_19879_(), newPlayer);
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
    }

    /** Move the client to another level (dimension change or respawn); the player keeps its identity. */
    public void switchLevel(ClientLevel newLevel) {
        f_91073_ = level = newLevel;
        if (f_91074_ != null) {
            f_91074_.setLevel(newLevel);
            newLevel.m_104630_(f_91074_.m_19879_(), f_91074_);
        }
    }

    /** The respawned player replaces the old one (in its level, which may be a new one). */
    public void respawnPlayer(LocalPlayer newPlayer) {
        if (f_91074_ != null) f_91074_.remove(net.minecraft.world.entity.Entity.RemovalReason.DISCARDED);
        f_91074_ = newPlayer;
        ClientLevel newLevel = (ClientLevel) newPlayer.m_9236_();
        f_91073_ = level = newLevel;
        newLevel.m_104630_(newPlayer.m_19879_(), newPlayer);
    }

    /** Remember the integrated server of the world being played. */
    public void setSingleplayerServer(IntegratedServer server) { this.singleplayerServer = server; }

    /** The integrated server, or null outside a single-player world. */
    public IntegratedServer m_91092_() { return singleplayerServer; }

    /** The saves folder. */
    public LevelStorageSource m_91392_() { return levelSource; }

    /** Creating and loading worlds. */
    public WorldOpenFlows m_231466_() { return new WorldOpenFlows(this, levelSource); }

    // ---------------------------------------------------------------- services

    public User m_91094_() { return user; }

    public MinecraftSessionService m_91108_() { return sessionService; }

    public ClientTelemetryManager m_261007_() { return telemetry; }

    public SoundManager m_91106_() { return soundManager; }

    public ToastComponent m_91300_() { return toasts; }

    public Window m_91268_() { return window; }

    public Window getWindow() { return m_91268_(); }

    public RenderBuffers m_91269_() { return renderBuffers; }

    public RenderBuffers renderBuffers() { return m_91269_(); }

    public EntityModelSet m_167973_() { return entityModels; }

    public EntityModelSet getEntityModels() { return m_167973_(); }

    public EntityRenderDispatcher m_91290_() { return entityRenderDispatcher; }

    public ItemRenderer m_91291_() { return itemRenderer; }

    public ItemRenderer getItemRenderer() { return m_91291_(); }

    public SkinManager m_91109_() { return skinManager; }

    public SkinManager getSkinManager() { return m_91109_(); }

    public TextureManager m_91097_() { return textureManager; }
}
