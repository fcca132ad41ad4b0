package net.minecraft.client.multiplayer;

import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;

/** Stand-in for Minecraft's ClientChunkCache: the client level's loaded chunks. */
public class ClientChunkCache {
    private final ClientLevel level;

    public ClientChunkCache(ClientLevel level) {
        this.level = level;
    }

    /** The chunk at these chunk coordinates, or null when it is not loaded and load is false. */
    public LevelChunk m_7587_(int x, int z, ChunkStatus status, boolean load) {
        return load || level.m_7232_(x, z) ? level.m_6325_(x, z) : null;
    }
}
