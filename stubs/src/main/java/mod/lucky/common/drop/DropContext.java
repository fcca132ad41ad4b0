package mod.lucky.common.drop;

import mod.lucky.common.Vec3;

/** Stand-in for Lucky Block's DropContext: where a drop happens. */
public class DropContext {
    private final Object world;
    private final Vec3<Double> pos;

    /** {@code world}: the game's Level the block was in. */
    public DropContext(Object world, Vec3<Double> pos) {
        this.world = world;
        this.pos = pos;
    }

    public Object getWorld() {
        return world;
    }

    public Vec3<Double> getPos() {
        return pos;
    }
}
