package app.internal;

import kotlin.Pair;
import kotlin.comparisons.ComparisonsKt;

import java.util.Comparator;

/**
 * Both arguments must be Pairs holding a String as first.
 */
public final class KeyNameComparator implements Comparator {
    @Override
    public final int compare(Object left, Object right) {
        Pair first = (Pair) left;
        Pair second = (Pair) right;
        return ComparisonsKt.compareValues((String) first.getFirst(), (String) second.getFirst());
    }
}
