package net.minecraft.network.protocol.game;

import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

/** Stand-in for Minecraft's ClientboundLevelChunkWithLightPacket: only what the mod calls. */
public record ClientboundLevelChunkWithLightPacket(int x, int z,
        Map<BlockPos, BlockState> blocks) implements Packet<ClientGamePacketListener> {
    public ClientboundLevelChunkWithLightPacket(FriendlyByteBuf buf) {
        this(buf.readInt(), buf.readInt(), readBlocks(buf));
    }

    /** Keeps the chunk's placed blocks; light data is not kept (the stand-ins have no lighting). */
    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, @Nullable LevelLightEngine light,
                                                @Nullable BitSet skyChanges, @Nullable BitSet blockChanges) {
        this(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_, new LinkedHashMap<>(chunk.blocks()));
    }

    /** Blocks whose id this game does not know are skipped. */
    private static Map<BlockPos, BlockState> readBlocks(FriendlyByteBuf buf) {
        Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        int count = buf.m_130242_();
        for (int i = 0; i < count; i++) {
            BlockPos pos = buf.readBlockPos();
            Block block = BuiltInRegistries.BLOCK.get(buf.readResourceLocation());
            if (block != null) blocks.put(pos, block.m_49966_());
        }
        return blocks;
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.writeInt(x);
        buf.writeInt(z);
        // Each block goes as a position plus block id, and reading keeps only its default state;
        // Minecraft's packet carries section palettes with full states, heightmaps, block entities
        // and light data.
        buf.writeCollection(blocks.entrySet(), (b, e) -> { b.writeBlockPos(e.getKey()); b.writeResourceLocation(BuiltInRegistries.BLOCK.getKey(e.getValue().m_60734_())); });
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleLevelChunkWithLight(this);
    }
}
