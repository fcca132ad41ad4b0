package mod.lucky.common;

import mod.lucky.kotlin.ranges.IntRange;

/** Stand-in for Lucky Block's Random: the random source drops are chosen with. */
public interface Random {
    /** A whole number in the range, both ends included. */
    int randInt(IntRange range);

    /** A number from 0 (included) to 1 (excluded). */
    double nextDouble();

    /** A number from min (included) to max (excluded). */
    double randDouble(double min, double max);
}
