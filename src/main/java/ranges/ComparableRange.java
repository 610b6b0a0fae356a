/*
 * Adds a membership test to a range's start and inclusive end.
 */
package ranges;

public interface ComparableRange extends RangeBounds {
    boolean contains(Comparable value);
}
