/*
 * Forwards every call, range draws included, to the shared RandomBase.implementation, so it keeps
 * no state of its own and all instances draw from the same source.
 */
package app.random;

import java.io.Serializable;

public final class SerializableRandom extends RandomBase implements Serializable {

    @Override
    public int nextBits(int bitCount) {
        return implementation.nextBits(bitCount);
    }

    @Override
    public int nextInt() {
        return implementation.nextInt();
    }

    @Override
    public int nextIntBelow(int until) {
        return implementation.nextIntBelow(until);
    }

    @Override
    public int nextIntInRange(int from, int until) {
        return implementation.nextIntInRange(from, until);
    }
}
