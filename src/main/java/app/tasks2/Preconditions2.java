/*
 * Static argument checks that throw with a message built from the caller's text, plus shared
 * factory instances created once when the class loads.
 */
package app.tasks2;

import app.support.DefaultFactory;

import app.util2.Helpers;

import app.converters.Converters;

public abstract class Preconditions2 {
    public static void requireNonNull(Object obj, String str) {
        if (obj == null) {
            throw new NullPointerException(str);
        }
    }
    /**
     * For example, requirePositive(0, "count") throws IllegalArgumentException "count > 0 required
     * but it was 0"; negative values fail the same way.
     */
    public static void requirePositive(int i, String name) {
        if (i <= 0) {
            throw new IllegalArgumentException(name + " > 0 required but it was " + i);
        }
    }
    public static final Helpers firstFactory = new Helpers(7);
    public static final DefaultFactory secondFactory = new DefaultFactory(1);
    public static final Helpers thirdFactory = new Helpers(6);
    public static final Converters fourthFactory = new Converters(6);
    public static final Converters fifthFactory = new Converters(7);
}
