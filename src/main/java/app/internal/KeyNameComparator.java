package app.internal;

import Z3.b5_2;

import java.util.Comparator;

/**
 * Both arguments must be N5.f_2 pairs holding a String in g_2.
 */
public final class KeyNameComparator implements Comparator {
    @Override
    public final int compare(Object left, Object right) {
        N5.f_2 first = (N5.f_2) left;
        N5.f_2 second = (N5.f_2) right;
        return b5_2.a((String) first.g_2, (String) second.g_2);
    }
}
