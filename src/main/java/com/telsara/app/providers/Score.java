/*
 * Singleton whose from10 returns the rating as its decimal string without scaling, so 7 gives "7"
 * and null gives null.
 */
package com.telsara.app.providers;

public final class Score {
    
    public static final Score INSTANCE;
    
    private Score() {
    }

    static {
        Score score = new Score();
        INSTANCE = score;
    }

    public final String from10(Integer value) {
        if (value != null) {
            return String.valueOf(value.intValue());
        }
        return null;
    }
}
