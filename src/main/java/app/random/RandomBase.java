/*
 * Base for random sources whose subclasses supply raw bits and ints; nextIntInRange builds bounded
 * values from them.
 */
package app.random;

import app.random.platform.PlatformRandom;
import app.sdk.BuildVersion;

public abstract class RandomBase {
    // older SDKs (below 34) use the fallback source
    public static final RandomSource implementation = (BuildVersion.sdkInt != null && BuildVersion.sdkInt < 34) ? new LegacyRandom() : new PlatformRandom();

    public RandomBase() {}

    public abstract int nextBits(int bitCount);

    public abstract int nextInt();

    public abstract int nextIntBelow(int until);

    public int nextIntInRange(int from, int until) {
        int n;
        if (until <= from) {
            Integer la = from;
            Integer lb = until;
            String str = "Random range is empty: [" + la + ", " + lb + ").";
            throw new IllegalArgumentException(str.toString());
        }
        int range = until - from;
        // A negative difference means until - from overflowed, e.g. from -10, until
        // Integer.MAX_VALUE; plain ints are then drawn until one lands inside.
        if (range <= 0 && range != Integer.MIN_VALUE) {
            do {
                n = nextInt();
            } while (from > n || n >= until);
            return n;
        }
        // Power-of-two ranges take exactly the needed bits: range 8 gives 31 - 28 = 3 bits, values
        // 0 to 7.
        if (((-range) & range) == range) {
            n = nextBits(31 - Integer.numberOfLeadingZeros(range));
        } else {
            int n2;
            do {
                n2 = nextInt() >>> 1;
                n = n2 % range;
            } while (((range - 1) + (n2 - n)) < 0);
        }
        return from + n;
    }

    public RandomBase(int i) {}
}
