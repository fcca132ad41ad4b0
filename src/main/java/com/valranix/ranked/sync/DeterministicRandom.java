package com.valranix.ranked.sync;

import mod.lucky.common.Random;
import mod.lucky.kotlin.ranges.IntRange;

/**
 * Deterministic random source for synchronized lucky block drops.
 * Uses a seeded java.util.Random to ensure two players with the same seed
 * get identical drop sequences.
 */
public class DeterministicRandom implements Random {

    /**
     * Every value comes from this one generator, so two instances given the same seed and the same
     * call sequence return the same values.
     */
    private final java.util.Random internal;

    /**
     * Create a random source with a specific seed.
     */
    public DeterministicRandom(long seed) {
        this.internal = new java.util.Random(seed);
    }

    /**
     * Create a random source with an unspecified seed.
     */
    public DeterministicRandom() {
        // Unseeded: values are unpredictable until reseed is called.
        this.internal = new java.util.Random();
    }

    /**
     * Reseed this instance for a new drop position.
     */
    public void reseed(long seed) {
        // Restarts the sequence exactly as a new generator built with this seed would.
        internal.setSeed(seed);
    }

    @Override
    public int randInt(IntRange range) {
        int min = range.getFirst();
        int max = range.getLast();
        // A one-value range returns without drawing, so it does not shift the values that follow.
        if (min == max) return min;
        // Both ends inclusive: 3..7 gives 3 + nextInt(5), so 3 to 7. A range where max < min gives
        // a non-positive bound and nextInt throws.
        return min + internal.nextInt(max - min + 1);
    }

    @Override
    public double nextDouble() {
        return internal.nextDouble();
    }

    @Override
    public double randDouble(double min, double max) {
        if (min == max) return min;
        // Upper end exclusive, since nextDouble is below 1.0.
        return min + internal.nextDouble() * (max - min);
    }

}
