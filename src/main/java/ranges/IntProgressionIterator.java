/*
 * Yields first, then first + step and onward through last; the hasNextValue flag records whether
 * last is still due.
 */
package ranges;

import java.util.NoSuchElementException;

import kotlin.collections.IntIterator;

public final class IntProgressionIterator extends IntIterator {
    private final int step;
    private final int end;
    private boolean hasNextValue;
    private int next;

    public IntProgressionIterator(int first, int last, int step) {
        this.step = step;
        this.end = last;
        // No elements when step points away from last, e.g. 5 to 1 with step 1; next is then
        // parked on last, so nextInt throws.
        boolean positive = step > 0;
        boolean hasElements = false;
        if (positive) {
            if (first <= last) {
                hasElements = true;
            }
        } else if (first >= last) {
            hasElements = true;
        }

        this.hasNextValue = hasElements;
        int start;
        if (!hasElements) {
            start = last;
        } else {
            start = first;
        }

        this.next = start;
    }

    @Override
    public int nextInt() {
        int value = this.next;
        // The walk ends only on exact equality with end, so last must lie a whole number of steps
        // from first; e.g. 1 to 5 by 2 yields 1, 3, 5.
        if (value == this.end) {
            if (!this.hasNextValue) {
                throw new NoSuchElementException();
            }

            this.hasNextValue = false;
        } else {
            this.next += this.step;
        }

        return value;
    }

    @Override
    public boolean hasNext() {
        return this.hasNextValue;
    }
}
