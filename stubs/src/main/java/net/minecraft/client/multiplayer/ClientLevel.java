package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.scores.Scoreboard;

/** Stand-in for Minecraft's ClientLevel: the level the client shows (blocks, entities, time). */
public class ClientLevel extends Level {
    private final LevelData levelData;
    private final Scoreboard scoreboard;
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);

    /** Blocks, chunks and time of the integrated server's level this one shows, or null. */
    private final Level shown;

    /** A level; in a single-player world it shows the server level's blocks, chunks, time and entities. */
    public ClientLevel(ResourceKey<Level> dimension, LevelData levelData, Scoreboard scoreboard, Level shown) {
        super(dimension, true);
        this.levelData = levelData;
        this.scoreboard = scoreboard;
        this.shown = shown;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) { return shown != null ? shown.m_8055_(pos) : super.m_8055_(pos); }

    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        return shown != null ? shown.m_7731_(pos, state, flags) : super.m_7731_(pos, state, flags);
    }

    @Override
    public Map<BlockPos, BlockState> blocksIn(ChunkPos chunk) { return shown != null ? shown.blocksIn(chunk) : super.blocksIn(chunk); }

    @Override
    public boolean m_7232_(int chunkX, int chunkZ) {
        return super.m_7232_(chunkX, chunkZ) || shown != null && shown.m_7232_(chunkX, chunkZ);
    }

    @Override
    public long m_46467_() { return shown != null ? shown.m_46467_() : super.m_46467_(); }

    @Override
    public long m_46468_() { return shown != null ? shown.m_46468_() : super.m_46468_(); }

    public LevelData m_6106_() { return levelData; }

    public Scoreboard m_6188_() { return scoreboard; }

    /** Close the connection this level came from (the game then clears the level). */
    public void m_7462_() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc != null && mc.f_91073_ == this) mc.disconnect();
    }

    /** Add (or replace) the entity with this id. */
    public void m_104630_(int id, Entity entity) {
        Entity old = m_6815_(id);
        if (old != null && old != entity) old.remove(Entity.RemovalReason.DISCARDED);
        entity.m_20234_(id);
        m_7967_(entity);
    }

    /** Remove the entity with this id. */
    public void m_171642_(int id, Entity.RemovalReason reason) {
        Entity entity = m_6815_(id);
        if (entity != null) entity.remove(reason);
    }

    /** The entities to draw: this level's, and in a single-player world the server level's other than players. */
    public Iterable<Entity> m_104735_() { return visibleEntities(); }

    private List<Entity> visibleEntities() {
        List<Entity> out = new ArrayList<>(entities());
        if (shown != null) {
            for (Entity entity : shown.entities()) {
                if (!(entity instanceof Player)) out.add(entity);
            }
        }
        return out;
    }

    /** Number of entities. */
    public int m_104813_() { return visibleEntities().size(); }

    public ClientChunkCache m_7726_() { return chunkSource; }

    /** Level data of a level received from a server. */
    public static final class ClientLevelData implements LevelData {
        private final boolean hardcore;
        private Difficulty difficulty = Difficulty.NORMAL;
        private boolean difficultyLocked;

        public ClientLevelData(boolean hardcore) { this.hardcore = hardcore; }

        @Override
        public boolean m_5466_() { return hardcore; }

        @Override
        public Difficulty m_5472_() { return difficulty; }

        @Override
        public boolean m_5474_() { return difficultyLocked; }

        public void setDifficulty(Difficulty difficulty, boolean locked) {
            this.difficulty = difficulty;
            this.difficultyLocked = locked;
        }
    }
}
