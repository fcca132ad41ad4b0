package mod.lucky.common;

import mod.lucky.kotlin.ranges.IntRange;

/** Stand-in for Lucky Block's KotlinRandom: the default random source, over java.util.Random. */
public class KotlinRandom implements Random {
    private final java.util.Random random;

    public KotlinRandom(java.util.Random random) {
        this.random = random;
    }

    @Override
    public int randInt(IntRange range) {
        return range.getFirst() + random.nextInt(range.getLast() - range.getFirst() + 1);
    }

    @Override
    public double nextDouble() {
        return random.nextDouble();
    }

    @Override
    public double randDouble(double min, double max) {
        return min + random.nextDouble() * (max - min);
    }
}
