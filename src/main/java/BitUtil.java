/**
 * Integer bit-mask helpers: whole-mask operations work on any bits, while the single-bit ones
 * index a 32-entry table of powers of two that makePowers builds once.
 */
public final class BitUtil {
    private static final int[] powersOfTwo = makePowers(32);

    private BitUtil() {}

    /**
     * Each entry doubles the previous one, so 4 gives 1, 2, 4, 8; bits of 0 fails at powers[0].
     */
    public static final int[] makePowers(int bits) {
        int[] powers = new int[bits];
        powers[0] = 1;
        for (int i = 1; i < bits; ++i) {
            powers[i] = powers[i - 1] << 1;
        }
        return powers;
    }

    /**
     * Scans upward from start and returns the first set bit's index, or -1 if none; value 0b1010
     * from start 2 returns 3.
     */
    public static final byte nextSetBit(int value, byte start) {
        for (byte index = start; index < powersOfTwo.length; ++index) {
            if ((value & powersOfTwo[index]) != 0) {
                return index;
            }
        }
        return -1;
    }

    public static final int set(int a, int b) {
        return a | b;
    }

    public static final int clear(int a, int b) {
        return a & ~b;
    }

    public static final int combine(int value, int bits, boolean mark) {
        return mark ? set(value, bits) : clear(value, bits);
    }

    public static final int setBit(int value, byte bit) {
        return value | powersOfTwo[bit];
    }

    public static final int clearBit(int value, byte bit) {
        return clear(value, powersOfTwo[bit]);
    }

    /**
     * True only when every bit of the mask is set, so a mask of 0 always passes.
     */
    public static final boolean has(int value, int bits) {
        return (value & bits) == bits;
    }

    /**
     * Flips the bits of b in a: 0b1100 with b 0b1010 gives 0b0110.
     */
    public static final int toggle(int a, int b) {
        return a & ~b | (a & b) ^ b;
    }
}
