/*
 * Wraps one value as an optional that is always present: get returns it, and equality, hashing and
 * the text form follow the wrapped value.
 */
package base;

public final class Present extends CategoryMenuState {
    public final Object reference;

    public Present(Object obj) {
        this.reference = obj;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        // Two Present objects are equal when their values are equal; anything else, including
        // other CategoryMenuState kinds, is unequal.
        if (obj instanceof Present) {
            return this.reference.equals(((Present) obj).reference);
        }
        return false;
    }

    @Override
    public final Object get() {
        return this.reference;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        return this.reference.hashCode() + 1502476572;
    }

    @Override
    public final boolean isPresent() {
        return true;
    }

    @Override // java.lang.Object
    public final String toString() {
        return "Optional.of(" + this.reference + ")";
    }
}
