package net.minecraft.util;

import java.util.Random;

/** Stand-in for Minecraft's RandomSource: a source of random longs. */
@FunctionalInterface
public interface RandomSource {
    /** nextLong */
    long m_188505_();

    /** create: a new randomly seeded source. */
    static RandomSource m_216327_() {
        Random random = new Random();
        return random::nextLong;
    }
}
