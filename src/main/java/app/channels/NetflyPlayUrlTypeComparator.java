/*
 * Sorts NetflyPlayUrl objects by descending getType, because the second argument's type is
 * compared first. For example, types 2 and 5 sort as 5, 2.
 */
package app.channels;

import com.telsara.app.model.live.NetflyPlayUrl;

import java.util.Comparator;

public final class NetflyPlayUrlTypeComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        final NetflyPlayUrl b = (NetflyPlayUrl) obj2;
        return Integer.compare(b.getType(), ((NetflyPlayUrl) obj).getType());
    }
}
