package WelneTro;

/**
 * BitUtil — bit helpers for the level update's input mask.
 */
public final class BitUtil {

    private BitUtil() {
    }

    /** Index of the highest set bit; 0 for 0 and 1. */
    public static int highestBit(int value) {
        int bit = 0;
        while ((value >>>= 1) != 0) {
            bit++;
        }
        return bit;
    }

    public static int applyMask(int value, int mask) {
        return value & mask;
    }

    /** Value of the n-th bit, counting from 1. */
    public static int bitValue(int n) {
        return 1 << (n - 1);
    }
}
