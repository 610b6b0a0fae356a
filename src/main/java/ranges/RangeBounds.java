/*
 * Exposes a range's first value and its inclusive last value.
 */
package ranges;

public interface RangeBounds {
    Comparable getStart();

    Comparable getEndInclusive();
}
