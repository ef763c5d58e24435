package unnamed;

/**
 * Picks a random short from an inclusive range using a linear congruential
 * generator.
 */
public final class LcgRandom {
    public int seed;
    public LcgRandom() {
        this(0);
    }
    private LcgRandom(int seed) {
        this.seed = seed;
    }
    public final short nextRandom(short min, short max) {
        // Equal bounds return min and leave the seed unchanged.
        if (max != min) {
            this.seed = this.seed * 214013 + 2531011;
            min = (short)((this.seed >> 16 & 32767) % (max - min + 1) + min);
        }
        return min;
    }
}
