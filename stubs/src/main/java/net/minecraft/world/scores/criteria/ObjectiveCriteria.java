package net.minecraft.world.scores.criteria;

/** Stand-in for Minecraft's ObjectiveCriteria: what an objective tracks; nothing updates scores by itself here. */
public class ObjectiveCriteria {
    /** The criterion the mod installs; its caller names it vanilla's "deathCount". */
    public static final ObjectiveCriteria f_83588_ = new ObjectiveCriteria("deathCount");

    private final String name;

    public ObjectiveCriteria(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    /** How an objective's scores are shown. */
    public enum RenderType {
        INTEGER, HEARTS
    }
}
