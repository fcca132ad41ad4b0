package net.minecraft.server;

import com.mojang.logging.LogUtils;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.WorldData;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import org.slf4j.Logger;

/** Stand-in for Minecraft's MinecraftServer: a world's levels (overworld, nether, end), players, scoreboard and task queue, ticked by its owner. */
public abstract class MinecraftServer extends BlockableEventLoop {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final LevelStorageSource.LevelStorageAccess storage;
    protected final WorldData worldData;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final Scoreboard scoreboard = new Scoreboard();
    private final RecipeManager recipes = new RecipeManager();
    private final Commands commands = new Commands();
    private final long[] tickNanos = new long[100];
    private int tickCount;
    private boolean running = true;

    protected MinecraftServer(LevelStorageSource.LevelStorageAccess storage, WorldData worldData) {
        this.storage = storage;
        this.worldData = worldData;
        for (ResourceKey<Level> key : List.of(Level.f_46428_, Level.f_46429_, Level.f_46430_)) {
            levels.put(key, new ServerLevel(this, key, worldData));
        }
        this.playerList = new PlayerList();
    }

    /** The levels load (LevelEvent.Load for each), once the owner holds this server. */
    protected void loadLevels() {
        for (ServerLevel level : levels.values()) MinecraftForge.EVENT_BUS.post(new LevelEvent.Load(level));
    }

    /** One server tick: queued tasks, then (unless paused) time and player ticks. */
    public void tickServer(boolean paused) {
        long start = System.nanoTime();
        runAllTasks();
        if (!paused) {
            for (ServerLevel level : levels.values()) level.tick();
            for (ServerPlayer player : new ArrayList<>(playerList.m_11314_())) {
                MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player));
                player.m_8119_();
                MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
            }
        }
        tickNanos[tickCount++ % tickNanos.length] = System.nanoTime() - start;
    }

    /** Average milliseconds per tick over the last 100 ticks. */
    public float m_129903_() {
        int n = Math.min(tickCount, tickNanos.length);
        if (n == 0) return 0.0F;
        long sum = 0;
        for (int i = 0; i < n; i++) sum += tickNanos[i];
        return sum / (float) n / 1_000_000.0F;
    }

    /** The overworld. */
    public ServerLevel m_129783_() { return levels.get(Level.f_46428_); }

    /** The level of a dimension, or null. */
    public ServerLevel m_129880_(ResourceKey<Level> dimension) { return levels.get(dimension); }

    /** Every level. */
    public Iterable<ServerLevel> m_129785_() { return levels.values(); }

    /** The dimension keys. */
    public Set<ResourceKey<Level>> m_129784_() { return levels.keySet(); }

    public PlayerList m_6846_() { return playerList; }

    public Scoreboard m_129896_() { return scoreboard; }

    public RecipeManager m_129894_() { return recipes; }

    /** The command tree that typed commands run through. */
    public Commands m_129892_() { return commands; }

    public WorldData m_129910_() { return worldData; }

    /** A path inside the world folder. */
    public Path m_129843_(LevelResource resource) { return storage.getLevelPath(resource); }

    /** The registries of the world. */
    public RegistryAccess m_206579_() { return RegistryAccess.BUILTIN; }

    /** The layered registries (tags are read from them). */
    public RegistryAccess m_247573_() { return RegistryAccess.BUILTIN; }

    /** Maximum number of players. */
    public abstract int m_7418_();

    /** Stop: every player leaves (their state is saved with the world), the settings file is written. */
    public void halt() {
        if (!running) return;
        running = false;
        for (ServerPlayer player : new ArrayList<>(playerList.m_11314_())) {
            savePlayer(player);
            playerList.m_11286_(player);
        }
        try {
            storage.writeData(worldData);
        } catch (IOException e) {
            LOGGER.error("Could not save world {}", worldData.m_5462_(), e);
        }
        LOGGER.info("Stopped server for {}", worldData.m_5462_());
    }

    /** Keeps a player's state in the world data (the host's is restored on the next load). */
    protected void savePlayer(ServerPlayer player) { }

    /** A player's game mode changed (the client of that player is told). */
    public void onGameModeChanged(ServerPlayer player) { }

    /** A player was teleported, maybe to another level (the client of that player follows). */
    public void onPlayerMoved(ServerPlayer player, boolean changedLevel) { }

    /** A system message for a player (the client of that player shows it). */
    public void onSystemMessage(ServerPlayer player, Component message) { }

    /** A player died (the client of that player shows its death screen). */
    public void onPlayerDied(ServerPlayer player, DamageSource source) { }

    /** A dead player asks to respawn: a new player takes its place at the overworld spawn. */
    public void respawn(ServerPlayer old) {
        ServerPlayer player = new ServerPlayer(this, m_129783_(), old.getGameProfile());
        player.m_143403_(old.f_8941_.m_9290_());
        player.m_7678_(0.5, 64.0, 0.5, 0.0F, 0.0F);
        playerList.replace(old, player);
    }
}
