package net.minecraft.world.level.chunk;

/** Stand-in for Minecraft's ChunkStatus: only the fully loaded status. */
public final class ChunkStatus {
    /** FULL */
    public static final ChunkStatus f_62326_ = new ChunkStatus("full");

    private final String name;

    private ChunkStatus(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
