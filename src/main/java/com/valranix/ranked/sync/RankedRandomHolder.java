package com.valranix.ranked.sync;

/**
 * Holder for the deterministic RNG used during a ranked drop, plus a
 * thread-local context for the drop in progress.
 */
public final class RankedRandomHolder {

    /** Current deterministic random for the active drop (null if not initialized) */
    public static DeterministicRandom current = null;

    /** Thread-local context for the current drop (position, dimension) */
    public static final ThreadLocal<DropContext> dropContext = new ThreadLocal<>();

    public static void init() {
        // Unseeded until seedForPosition reseeds it for a drop.
        current = new DeterministicRandom();
    }

    public static void clear() {
        // Only this thread's drop context is removed; other threads keep theirs.
        current = null;
        dropContext.remove();
    }

    /**
     * Called before a lucky block drop to seed the deterministic RNG.
     * The seed is derived from the match seed + block position, ensuring
     * both players get the same drop for the same block.
     */
    public static void seedForPosition(String dimension, int x, int y, int z) {
        // Does nothing before init or after clear.
        if (current != null) {
            // For a player-placed block this advances the placed-block counter on every call.
            long seed = DropSyncManager.seedForBlock(dimension, x, y, z);
            current.reseed(seed);
        }
    }

    /**
     * Context for a lucky block drop.
     */
    public static class DropContext {
        public final String dimension;
        public final int x, y, z;

        public DropContext(String dimension, int x, int y, int z) {
            this.dimension = dimension;
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    private RankedRandomHolder() {}
}
