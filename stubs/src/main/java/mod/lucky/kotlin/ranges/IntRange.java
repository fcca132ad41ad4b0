package mod.lucky.kotlin.ranges;

/** Stand-in for Lucky Block's (shaded) IntRange: whole numbers from first to last, both included. */
public class IntRange {
    private final int first;
    private final int last;

    public IntRange(int first, int last) {
        this.first = first;
        this.last = last;
    }

    public int getFirst() {
        return first;
    }

    public int getLast() {
        return last;
    }
}
