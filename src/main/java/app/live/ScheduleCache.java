/*
 * Shares one map of schedule entries and the latest entry across the app.
 */
package app.live;

import java.util.HashMap;

public abstract class ScheduleCache {
    public static ScheduleEntry latestEntry;
    public static final HashMap entries;

    static {
        HashMap map = new HashMap();
        entries = map;
    }
}
