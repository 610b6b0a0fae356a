/*
 * Long counterpart of the int progression: yields first, then first + step and onward until last
 * has been returned once.
 */
package ranges;

import java.util.NoSuchElementException;

import kotlin.collections.LongIterator;

public final class LongProgressionIterator extends LongIterator {
    private final long step;
    private final long end;
    private boolean hasNextValue;
    private long next;

    public LongProgressionIterator(long first, long last, long step) {
        this.step = step;
        this.end = last;
        // A positive step needs an upward range and any other step a downward one; e.g. 10 to 20
        // with step -1 is empty, and nextLong throws at once.
        boolean positive = step > 0L;
        boolean hasElements = false;
        if (positive) {
            if (first <= last) {
                hasElements = true;
            }
        } else if (first >= last) {
            hasElements = true;
        }

        this.hasNextValue = hasElements;
        long start;
        if (!hasElements) {
            start = last;
        } else {
            start = first;
        }

        this.next = start;
    }

    @Override
    public long nextLong() {
        long value = this.next;
        // Only reaching end exactly clears the flag, so last must be first plus whole steps; e.g.
        // 0 to -6 by -3 gives 0, -3, -6.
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
