/*
 * Value type pairing a fixtures object with a long timestamp, with equality and hashing based on
 * both fields.
 */
package app.live;

import java.util.List;

public final class ScheduleEntry {
    public final Object fixtures;
    public final long timestamp;

    public ScheduleEntry(List fixtures, long timestamp) {
        this.fixtures = fixtures;
        this.timestamp = timestamp;
    }

    @Override
    public final boolean equals(Object other) {
        if(this == other) {
            return true;
        }
        if(!(other instanceof ScheduleEntry)) {
            return false;
        }
        // fixtures must be non-null here and in hashCode, since both call methods on it directly.
        if(!this.fixtures.equals(((ScheduleEntry)other).fixtures)) {
            return false;
        }
        return this.timestamp == ((ScheduleEntry)other).timestamp ? true : false;
    }

    @Override
    public final int hashCode() {
        // Multiplies the fixtures hash by 31, then folds the 64-bit timestamp into 32 bits by
        // XOR-ing its high and low halves, as Long.hashCode does; timestamp 1 adds 1.
        int result = this.fixtures.hashCode() * 31;
        return result + (int)(this.timestamp ^ this.timestamp >>> 32);
    }

    @Override
    public final String toString() {
        return "SchedEntry(fixtures=" + this.fixtures + ", ts=" + this.timestamp + ")";
    }
}
